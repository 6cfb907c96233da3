/*
 * Configures the library's DownloaderService for expansion files: the licensing public key comes
 * from a string resource, plus a salt, and ExpansionAlarmReceiver is named as the receiver the
 * library schedules.
 */
package com.galroto.weightlosshypnosis.expansion;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.galroto.weightlosshypnosis.R;

/*
* Downloader service
* */
public class ExpansionDownloaderServer extends DownloaderService {

	@Override
	public String getPublicKey() {
		return getString(R.string.api_64);
	}

	@Override
	public byte[] getSALT() {
		return new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	}

	@Override
	public String getAlarmReceiverClassName() {
		return ExpansionAlarmReceiver.class.getName();
	}
}
