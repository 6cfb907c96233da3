/*
 * Shows one status-bar download notification with a progress bar that opens MainActivity when
 * tapped. The constructor only prepares the builder with the title and "Starting download" text.
 * Each build(progress) call updates the bar and text and posts under a fixed id, replacing the
 * previous one. cancel() removes it by that same id.
 */
package com.galroto.weightlosshypnosis.emanazon.server;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.galroto.weightlosshypnosis.MainActivity;
import com.galroto.weightlosshypnosis.R;

public class ProgressNotification {
	/**
	 * Every instance posts and cancels under this one id, so two instances share a single
	 * notification slot.
	 */
	private  final int STATUS_BAR_NOTIFICATION = 1;
	private NotificationManager nm;
	private NotificationCompat.Builder mBuilder;
	private PendingIntent mIntent;
	private Context mContext;
	public ProgressNotification(Context context, String title) {
		this.mContext = context;
		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String text = "Galroto";
		// A null title leaves the plain "Galroto" text, without the " downloading..." suffix.
		if (title != null) {
			text = title + " downloading...";
		}
		mBuilder =  new NotificationCompat.Builder(context);
		mBuilder.setContentIntent(getIntent())
		    .setContentTitle(text)
		    .setContentText("Starting download")
		    .setSmallIcon(R.drawable.ic_launcher);
	}
	
	public void build(int progress) {
		// For example, progress 42 gives "Downloaded: 42%" and fills 42 of the bar's 100 steps.
		CharSequence title = "Downloaded: " + progress + "%";
		mBuilder.setContentIntent(getIntent())
	    .setProgress(100, progress, false)
	    .setContentText(title);
		nm.notify(STATUS_BAR_NOTIFICATION, mBuilder.build());
	}
	
	private PendingIntent getIntent() {
		// Created on first use and then reused by the constructor and by every build call.
		if (mIntent == null) {
			mIntent = PendingIntent.getActivity(mContext, 0, new Intent(mContext, MainActivity.class), 0);
		}
		return mIntent;
	}
	
	public void cancel() {
		nm.cancel(STATUS_BAR_NOTIFICATION);
	}
	
}
