/*
 * Alarm receiver that passes the incoming intent to the expansion downloader library, which starts
 * ExpansionDownloaderServer only if a download is still needed; a NameNotFoundException is only
 * printed.
 */
package com.galroto.weightlosshypnosis.expansion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class ExpansionAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, ExpansionDownloaderServer.class);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
