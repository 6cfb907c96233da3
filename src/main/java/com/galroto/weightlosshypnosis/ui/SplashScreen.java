/*
 * Plays a two-image splash sequence while making sure the app's expansion files are present, and
 * opens the main screen only when both are done. A step counter drives the sequence: each fade-in
 * end schedules the next step on a background timer that posts it back to the UI thread, and each
 * fade-out end advances at once. Meanwhile onResume checks for the expansion files and, if a
 * download is needed, starts the downloader service and connects a client stub whose callbacks
 * report state and progress. The flags animationFinished and downloadFinished meet at step 3,
 * which holds the sequence behind a progress dialog until the download completes.
 */
package com.galroto.weightlosshypnosis.ui;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.galroto.weightlosshypnosis.MainActivity;
import com.galroto.weightlosshypnosis.R;
import com.galroto.weightlosshypnosis.expansion.ExpansionDownloaderServer;
import com.galroto.weightlosshypnosis.expansion.ExpansionHelper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SplashScreen extends Fragment implements IDownloaderClient {
	
	/**
	 * Serves both as each fade's duration and as the pause, in milliseconds, between a fade-in
	 * ending and the next step.
	 */
	private static final int ANIMATION_TIME = 2000;
	
	/**
	 * Static, so one timer thread is shared by every instance.
	 */
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	private static final TimeUnit TIME_UNIT = TimeUnit.MILLISECONDS;
	
	private ImageView mSplash1, mSplash2;
	private Animation mFadeInAnimation, mFadeOutAnimation;
	/**
	 * Starts at -1 because runNextStep increments before switching, so the first call runs step 0.
	 */
	private int mAnimationNumber = -1;
	
	/**
	 * Holds the result of startDownloadServiceIfRequired and stays -1 when the files were already
	 * delivered; step 3 then relies on downloadFinished.
	 */
	private int mDownloadRequestState = -1;
	private boolean animationFinished = false;
	private boolean downloadFinished = false;
	private IStub mDownloaderClientStub;
	private IDownloaderService mRemoteService;
	private ProgressDialog mDialog;
	
	/**
	 * When true, download checks and stub connections are skipped and step 3 never waits.
	 */
	private boolean DEBUG_NO_INET = false;
	
	/**
	 * Set in onPause and cleared in onResume; startMain uses it so the main screen is not shown
	 * while the fragment is in the background.
	 */
	private boolean isPaused = false;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View content = inflater.inflate(R.layout.splash, null);
		
		mSplash1 = (ImageView)content.findViewById(R.id.splash1);
		mSplash1.setImageResource(R.drawable.splash1);
		
		mSplash2 = (ImageView)content.findViewById(R.id.splash2);
		
		mFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		mFadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		mFadeInAnimation.setDuration(ANIMATION_TIME);
		mFadeOutAnimation.setDuration(ANIMATION_TIME);
		
		mFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// This runs on the worker thread after the pause, which is why animationStep must
				// return to the UI thread.
				worker.schedule(animationStep, ANIMATION_TIME, TIME_UNIT);
			}
		});
		
		mFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Fade-outs advance with no pause, so step 1 flows straight into step 2 and step
				// 3's fade-out into step 4.
				runNextStep();
			}
		});
		return content;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Starts step 0; the download check in onResume comes later, because onResume follows
		// onActivityCreated.
		runNextStep();
	}
	
	@Override
	public void onResume() {
		// If the fragment was paused after the download finished, returning goes straight to
		// startMain, which covers a step 4 that skipped showMainScreen while paused.
		if (isPaused && downloadFinished) {
			isPaused = false;
			startMain();
		} else {
			isPaused = false;
			if (!DEBUG_NO_INET) {
				// Rechecked on every resume because onPause drops the stub; if a download is still
				// needed, this also rebuilds the stub through downloadExpansion.
				downloadFinished = checkExpansion();
				// A download that completed while disconnected leaves step 3 as its callback would.
				if (downloadFinished && animationFinished) {
					onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
				}
				if (mDownloaderClientStub != null) {
					mDownloaderClientStub.connect(getActivity());
				}
			}
		}
		super.onResume();
	}
	
	@Override
	public void onPause() {
		isPaused = true;
		if (!DEBUG_NO_INET) {
			if (mDownloaderClientStub != null) {
				// Drop the stub after disconnecting; onResume builds a new one through
				// checkExpansion if a download is still needed.
				mDownloaderClientStub.disconnect(getActivity());
				mDownloaderClientStub = null;
			}
		}
		super.onPause();
	}
	
	/**
	 * Posted by the worker timer; the step itself must run on the UI thread because it touches
	 * views.
	 */
	Runnable animationStep = new Runnable() {
		
		@Override
		public void run() {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					runNextStep();
				}
			});
		}
	};
	
	private void runNextStep() {
		mAnimationNumber++;
		switch (mAnimationNumber) {
		// Steps: 0 fades in the first image, 1 fades it out, 2 frees its bitmap and fades in the
		// second, 3 fades the second out or waits for the download, and 4 opens the main screen.
		case 0:
			mSplash1.startAnimation(mFadeInAnimation);
			mSplash1.setVisibility(View.VISIBLE);
			break;
		case 1:
			mSplash1.startAnimation(mFadeOutAnimation);
			mSplash1.setVisibility(View.GONE);
			break;
		case 2:
			recycle(mSplash1, mSplash1.getDrawable());
			mSplash2.setImageResource(R.drawable.splash2);
			mSplash2.startAnimation(mFadeInAnimation);
			mSplash2.setVisibility(View.VISIBLE);
			break;
		case 3:
			animationFinished  = true;
			// For example, with a download still running, step 3 sets the counter back to 2 and
			// shows the dialog; STATE_COMPLETED later calls runNextStep, which re-enters step 3
			// with downloadFinished true and fades out.
			if (!DEBUG_NO_INET && !downloadFinished && mDownloadRequestState != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
				// wait on this step until the download completes
				mAnimationNumber--;
				initDownloadUI();
				break;
			}
			mSplash2.startAnimation(mFadeOutAnimation);
			mSplash2.setVisibility(View.GONE);
			break;
		case 4:
			startMain();
			break;
		default:
			break;
		}
	}

	private void startMain() {

		// Both paths to the main screen free the second image's bitmap, even when showMainScreen
		// is skipped for a paused fragment.
		recycle(mSplash2, mSplash2.getDrawable());
		if (!isPaused)
			((MainActivity)getActivity()).showMainScreen(true, false);
	}
	
	/**
	 * Only bitmap-backed drawables are freed; any other drawable is left as it is.
	 */
	private void recycle(ImageView imageView, Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			// Disconnect the bitmap from the ImageView.
			imageView.setImageBitmap(null);

			// Get the bitmap from the BitmapDrawable.
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			Bitmap bitmap = bitmapDrawable.getBitmap();

			// Free the native object associated with this bitmap. 
			if ((bitmap != null) && (!bitmap.isRecycled()))
				bitmap.recycle();
		}
	}

	private boolean checkExpansion() {
		// check if expansion files are available before going any further
		Log.i("Expansion", "Check for expansion");
		if (!ExpansionHelper.expansionFilesDelivered(getActivity())) {
			Log.i("Expansion", "Expansion not delivered");
			// build an Intent to start this activity from the Notification
			Intent notifierIntent = new Intent(getActivity(), MainActivity.class);
			// The notification's intent brings an existing MainActivity to the top instead of
			// stacking a new one.
			notifierIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
			        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, notifierIntent,
			        PendingIntent.FLAG_UPDATE_CURRENT);

			// request to start the download
			try {
				// If the package lookup fails, the state keeps its previous value and the code
				// still goes on to create the stub.
				mDownloadRequestState = DownloaderClientMarshaller.startDownloadServiceIfRequired(
						getActivity(), pendingIntent, ExpansionDownloaderServer.class);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			Log.i("Expansion", "Starting expansion response: "+mDownloadRequestState);
			if (mDownloadRequestState != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
				downloadExpansion();
				Log.i("Expansion", "Starting download");
				return false;
			}
		}
		Log.i("Expansion", "Starting activity");
		return true;
	}
	
	public void downloadExpansion() {
		// The stub routes the service's callbacks to this fragment, and it connects only when
		// onResume calls connect.
		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
				ExpansionDownloaderServer.class);
	}

	private ProgressDialog initDownloadUI() {
		// Returning the dialog that is already showing keeps a re-entered step 3 from opening a
		// second one.
		if (mDialog != null && mDialog.isShowing()) 
			return mDialog;
		mDialog = new ProgressDialog(getActivity());
		mDialog.setMessage(getString(R.string.expansion_download_message));
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setIndeterminate(false);
		mDialog.setMax(100);
		mDialog.setProgress(0);
		// Cancelling the dialog shows a failure message whose Ok button finishes the activity.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (getActivity() != null && !getActivity().isFinishing()) {
					new AlertDialog.Builder(getActivity()).setMessage(R.string.expansion_download_message_fail)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (getActivity() != null)
								getActivity().finish();
						}
					})
					.create().show();
				}
			}
		});
		mDialog.show();
		return mDialog;
	}
	
	private void setDialogProgress(int progress) {
		if (mDialog != null && mDialog.isShowing())
			mDialog.setProgress(progress);
	}
	
	@Override
	public void onServiceConnected(Messenger m) {
		Log.i("Expansion", "onServiceConnected");
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		// Hands the service this client's messenger so that state and progress callbacks reach
		// this fragment.
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	
	@Override
	public void onDownloadStateChanged(int newState) {
		Log.i("Expansion", "onDownloadStateChanged: "+newState);
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
                Log.i("Expansion", "onDownloadStateChanged: STATE_IDLE");
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                Log.i("Expansion", "onDownloadStateChanged: STATE_DOWNLOADING");
                break;
            case IDownloaderClient.STATE_FETCHING_URL:
            case IDownloaderClient.STATE_CONNECTING:
                Log.i("Expansion", "onDownloadStateChanged: STATE_CONNECTING | STATE_FETCHING_URL");
                break;
            case IDownloaderClient.STATE_COMPLETED:
                // the expansion files are delivered
                Log.i("Expansion", "onDownloadStateChanged: STATE_COMPLETED");
                // The flag is set before the check, so a completion that arrives before step 3 is
                // recorded and step 3 later passes straight to the fade-out.
                downloadFinished = true;
                // Resumes the sequence only when it is parked at step 3; otherwise step 3 will
                // find downloadFinished already true.
                if (animationFinished)
                	runNextStep();
                if (mDialog != null) {
                	mDialog.dismiss();
                }
                break;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                // The download is paused.
                Log.i("Expansion", "onDownloadStateChanged: STATE_PAUSED_BY_REQUEST");
                break;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                Log.i("Expansion", "onDownloadStateChanged: STATE_PAUSED_NEED_CELLULAR_PERMISSION");
                break;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                Log.i("Expansion", "onDownloadStateChanged: STATE_PAUSED_ROAMING | STATE_PAUSED_SDCARD_UNAVAILABLE");
                break;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
                // The download failed.
                Log.i("Expansion", "onDownloadStateChanged: STATE_FAILED");
                // Any failure shows one message, and its Ok button finishes the activity instead
                // of opening the main screen.
                if (getActivity() != null && !getActivity().isFinishing()) {
					new AlertDialog.Builder(getActivity()).setMessage(R.string.expansion_download_message_fail)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (getActivity() != null && !getActivity().isFinishing())
								getActivity().finish();
						}
					})
					.create().show();
				}
                break;
            default:
            	Log.i("Expansion", "onDownloadStateChanged: default");
            	break;
            }
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		Log.i("Expansion", "onDownloadProgress: pr: "+progress.mOverallProgress +" = "+progress.mOverallTotal);
       // Scales the counts to the dialog's 0 to 100 range, e.g. 250 of 1000 gives 250 * 100 / 1000
       // = 25.
       setDialogProgress((int) (progress.mOverallProgress * 100 / progress.mOverallTotal));
	}
}
