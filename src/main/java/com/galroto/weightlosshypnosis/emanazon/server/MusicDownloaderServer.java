/*
 * Queues purchased audio files for download, runs one DownloadTask at a time, and confirms
 * purchases with the server before downloading. The flow is confirmToken, then ConfirmAsynkTask,
 * which stores the hash and confirmation, then startDownload, which adds the id to the persisted
 * queue, then startNextDownload, then DownloadTask, whose onPostExecute records the result and
 * starts the next item. The shared state is mCurrentDownloads (the queue), mCurrentDownloading
 * (null when idle) and isBound. onStartCommand must run before the other entry points, because it
 * creates the storage directory and loads the queue. Progress goes to a ProgressNotification and,
 * when an activity is attached, to its stones manager.
 */
package com.galroto.weightlosshypnosis.emanazon.server;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.galroto.weightlosshypnosis.MainActivity;
import com.galroto.weightlosshypnosis.R;
import com.galroto.weightlosshypnosis.storage.Preferences;
import com.galroto.weightlosshypnosis.util.AsyncTask;
import com.galroto.weightlosshypnosis.util.Connectivity;
import com.galroto.weightlosshypnosis.util.iap.Base64;
import com.galroto.weightlosshypnosis.util.iap.Inventory;
import com.galroto.weightlosshypnosis.util.iap.Purchase;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicDownloaderServer extends Service {

	private static final String DOWNLOAD = "get_file.php";
	private static final String CONFIRM = "purchase.php";
	private static final String RESTORE = "restore.php";


	private static final String VALUE_USER = "user_id";
	private static final String VALUE_FILE_ID = "product_id";
	private static final String VALUE_HASH = "hash";
	private static final String VALUE_TOKEN = "purchase_token";


	private File mStorageDir;
	/**
	 * Keys are the product ids waiting to download. startDownload stores an empty value, so only
	 * the keys matter, and the map is written back to Preferences after each change so the queue
	 * survives restarts.
	 */
	private HashMap<String, String> mCurrentDownloads;
	/**
	 * Non-null only while a task runs; this acts as the guard that keeps downloads to one at a
	 * time.
	 */
	private DownloadTask mCurrentDownloading;
	private IBinder mBinder = new MusicDownloaderBinder();
	private MainActivity activity;

	/**
	 * isOnline holds the last connectivity state the receiver saw, so it can tell a reconnect from
	 * a repeated broadcast.
	 */
	private boolean isBound = false, isOnline;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		isBound = true;
		isOnline = Connectivity.isConnected(this);
		IntentFilter iF = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the current state at
		// once, and that can call restartDownloads straight away.
		registerReceiver(mConnectivityReceiver, iF);


		mStorageDir = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC)+File.separator+".audio");
		mStorageDir.mkdirs();
		// The persisted queue is reloaded and resumed on every start command.
		mCurrentDownloads = new Preferences(this).getDownloads();
		startNextDownload();
		return super.onStartCommand(intent, flags, startId);
		}

	@Override
	public void onDestroy() {
		isBound = false;
		try {
			unregisterReceiver(mConnectivityReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		isBound = true;
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		isBound = false;
		// While downloads are pending the service stays alive after unbinding; startNextDownload
		// stops it once the queue is drained.
		if (mCurrentDownloads.isEmpty()) {
			stopSelf();
		}
		return super.onUnbind(intent);
	}

	public void confirmToken(String songId, String signature, String token) {
		// The toast only warns that the request will wait behind the current download; the
		// confirmation runs regardless.
		if (mCurrentDownloading != null) {
		Toast.makeText(getApplication(), R.string.download_to_queue, Toast.LENGTH_LONG).show();
		}
		new ConfirmAsynkTask(signature, token, songId).execute();
	}

	public void restoreSongs(Inventory inventory) {
		Preferences prefs = new Preferences(this);
		String[] ids = getResources().getStringArray(R.array.stone_ids);
		for (String id : ids) {
			// Only ids from R.array.stone_ids that are owned and have no stored file location are
			// considered. Already confirmed ids download directly, and the others have their token
			// and signature stored and are confirmed first.
			if (inventory.hasPurchase(id)
					&& prefs.getLocation(id) == null) {
				if (prefs.getConfirmation(id)) {
					startDownload(id);
				} else {
					Purchase p = inventory.getPurchase(id);
					// The purchase's original JSON is what is sent to the server as the token.
					String token = p.getOriginalJson();
					String signa = p.getSignature();
					if (token != null && signa != null) {
						prefs.putToken(id, token);
						prefs.putSignature(id, signa);
						confirmToken(id, signa, token);
					}
				}
			}
		}
	}

	public void startDownload(String fileId) {
		if (fileId == null || fileId.equalsIgnoreCase("")) {
			return;
		}
		// This one product id is marked confirmed locally, without any server call.
		if(fileId.equals("com.rosberry.galroto.stone.google.all_11")){
			new Preferences(this).putConfirmation(fileId, true);
		}

		Log.i("TAG_IAP", "Start download");
		// Putting a duplicate key keeps a single entry, so a repeated request does not queue the
		// file twice.
		mCurrentDownloads.put(fileId, "");
		new Preferences(this).putDownloads(mCurrentDownloads);
		startNextDownload();
	}

	private void startNextDownload() {
		if (mCurrentDownloading == null && !mCurrentDownloads.isEmpty()) {
			String songId = "";
			// This takes the first key in HashMap iteration order, so the order in which files
			// download is unspecified.
			for (Map.Entry<String, String> entry : mCurrentDownloads
					.entrySet()) {
				songId = entry.getKey();
				break;
			}

			// When a hash is stored for the first stone id, it is sent for every file; otherwise
			// the file's own hash is used.
			String baseStonesId = getResources().getStringArray(R.array.stone_ids)[0];
			String hash = new Preferences(getApplication()).getHash(baseStonesId);
			if (hash.length() == 0) {
				hash = new Preferences(getApplication()).getHash(songId);
			}

			HashMap<String, String> params = new HashMap<String, String>();
			params.put(VALUE_FILE_ID, songId);
			params.put(VALUE_HASH, hash);
			// The path has no extension; the download and the existence check both append ".mp3".
			String path = mStorageDir.getAbsolutePath() + "/"
					+ songId;
			mCurrentDownloading = new DownloadTask(DOWNLOAD, songId, params,
					path);
			mCurrentDownloading.execute();
		}
		// The service stops only when it is unbound and nothing is queued or running.
		if (!isBound && mCurrentDownloads.isEmpty() && mCurrentDownloading == null) {
			stopSelf();
		}
	}

	private class DownloadTask extends Downloader.DownloaderAsynkTask {

		/**
		 * When true, the network step is skipped. It is set from an existing file in onPreExecute
		 * or, for the first stone id, from its stored confirmation.
		 */
		private boolean downloaded = false;
		private ProgressNotification progressBar;
		private String songId;
		private String filePath;
		private String songName;
		private boolean downloadAll = false;
		private int progress = 0;

		public DownloadTask(String url, String genericId,
				HashMap<String, String> values, String path) {
			super(url, values, path);
			songId = genericId;
			songName = getName(songId);
			filePath = path;
		}

		private String getName(String id) {
			String[] names = getResources().getStringArray(R.array.stone_titles);
			String[] ids = getResources().getStringArray(R.array.stone_ids);
			for (int i = 0; i < ids.length; i++) {
				if (id.equalsIgnoreCase(ids[i])) {
					// Index 0 marks the download as a bundle: once the bundle is confirmed it
					// fetches nothing itself, and on completion it queues the other ids.
					if (i == 0) {
						downloadAll = true;
						downloaded = new Preferences(MusicDownloaderServer.this)
						.getConfirmation(id);
					}
					return names[i];
				}
			}
			// An unknown id yields a null title, which is passed on to the notification.
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This runs on the main thread before doInBackground; an existing file short-circuits
			// the download, and its location is recorded by isAlreadyDownloaded.
			if (isAlreadyDownloaded()) {
				Log.i("TAG_IAP", "Download task check: already downloaded");
				downloaded = true;
			} else {
				Log.i("TAG_IAP", "Download task check: not downloaded");
				progressBar = new ProgressNotification(MusicDownloaderServer.this,
						songName);
					}
				}


		@Override
		protected Integer doInBackground(Void... params) {
			Log.i("TAG_IAP", "Download task started");
			// The skipped path reports 200 so that onPostExecute takes its success branch.
			return (!downloaded) ? super.doInBackground(params) : Integer.valueOf(200);
		}

		private boolean isAlreadyDownloaded() {
			Preferences prefs = new Preferences(MusicDownloaderServer.this);
			String path = filePath + ".mp3";
			Log.i("TAG_IAP", "Check path: "+filePath+".mp3");
			if (path != null && path.length() > 0) {
				File f = new File(path);
				Log.i("TAG_IAP", "Check file: (f != null) = "+(f!=null));
				if(f!=null){Log.i("TAG_IAP", "Check file: f.exists() = "+f.exists());}
				if(f!= null && f.exists()){Log.i("TAG_IAP", "Check file: f.isFile() = "+f.isFile());}
				if (f != null && f.exists() && f.isFile()) {
					prefs.putLocation(songId, filePath);
					return true;
				}
			}
			return false;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The notification and the manager are updated only when the whole percent changes, so
			// repeated values from 1024-byte reads cost nothing.
			if (values[0] != progress) {
				progress = values[0];
				progressBar.build(progress);
				if (activity != null && activity.getStonesManager() != null) {
					activity.getStonesManager().update(songId, progress);
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			Preferences prefs = new Preferences(MusicDownloaderServer.this);
			mCurrentDownloads.remove(songId);
			prefs.putDownloads(mCurrentDownloads);
			mCurrentDownloading = null;
			if (result != null
					&& result.intValue() == 200) {
				// progressBar exists only when a real download ran.
				if (!downloaded) {
					progressBar.cancel();
					prefs.putLocation(songId, filePath);
				}
				Log.i("TAG_IAP", "Download task succeed");
				prefs.putConfirmation(songId, true);
				if (activity != null && activity.getStonesManager() != null) {
					// -1 is sent to the stones manager on success and -2 on failure.
					activity.getStonesManager().update(songId, -1);
				}
			} else {
				// A failed download's progress notification is removed too.
				progressBar.cancel();
				try {
					File f = new File(filePath+".mp3");
					if (f.isFile() && f.exists()){
						f.delete();
					}
				} catch (Exception e) {
				}
				Log.i("TAG_IAP", "Download task failed: "+result);
				// Clearing the location makes the id eligible for restartDownloads and
				// restoreSongs again.
				prefs.putLocation(songId, null);
				if (activity != null && activity.getStonesManager() != null) {
					activity.getStonesManager().update(songId, -2);
				}
			}
			// After a bundle, ids from index 2 onward are queued, and each startDownload call also
			// advances the queue. With two or fewer ids nothing is queued, so the queue is not
			// advanced from here.
			if (downloadAll) {
				String[] ids = getResources().getStringArray(R.array.stone_ids);
				for (int i = 2; i < ids.length; i++) {
					startDownload(ids[i]);
				}
			} else {
				startNextDownload();
			}
		}
	}


	private class ConfirmAsynkTask extends AsyncTask<Void, Void, Integer> {

		private JSONObject response;
		private String signature, token;
		private String songId;

		public ConfirmAsynkTask(String signature, String token, String songId) {
			this.signature = signature;
			this.token = token;
			this.songId = songId;

			Log.i("TAG_IAP", "Try confirm token");
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				HashMap<String, String> paramets = new HashMap<String, String>();
				JSONObject temp = new JSONObject();
				// The token is Base64-encoded, wrapped with the signature in a JSON object, and
				// the whole object is Base64-encoded again with newlines removed so it fits in one
				// query value.
				temp.put("data", Base64.encode(token.toString().getBytes()));
				temp.put("signature", signature);
				paramets.put(VALUE_TOKEN, Base64.encode(temp.toString().getBytes()).replaceAll("\n", ""));
				paramets.put("from","android");
				Downloader.ServerResponse resp = Downloader.request(
						CONFIRM, paramets);
				response = resp.response;
				return resp.code;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Any local failure returns 0, which falls into the "No internet" default branch.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			Log.i("TAG_IAP", "Token confirm: "+result);
			switch (result) {
			case 200:
				Log.i("TAG_IAP", "code: ok "+response);
				try {
					if (response.has("status")
							&& response.getString("status").equalsIgnoreCase(
									"ok")) {
						// A status of "ok" without a hash changes nothing.
						if (response.has("hash")) {
							Preferences prefs = new Preferences(
									MusicDownloaderServer.this.getApplication());
							prefs.putConfirmation(songId, true);
							prefs.putHash(songId,
									response.getString("hash"));
							// The hash is stored before the download starts, so startNextDownload
							// can read it.
							startDownload(songId);
						}
					} else {
						Log.i("TAG_IAP", "clear token ");
						Preferences prefs = new Preferences(
								MusicDownloaderServer.this.getApplication());
						prefs.putConfirmation(songId, false);
						// Confirmation and token are cleared, so a later restoreSongs will store
						// the purchase data and confirm it again.
						prefs.putToken(songId, "");
						Toast.makeText(getApplication(), "Error: cannot confirm token",
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 400:
				Log.i("TAG_IAP", "code: invalid token: ");
				Toast.makeText(getApplication(), "Server error: cannot confirm token",
						Toast.LENGTH_LONG).show();
				break;
			case 403:
				Log.i("TAG_IAP", "code: forbidden ");
				Toast.makeText(getApplication(), "file: forbidden",
						Toast.LENGTH_LONG).show();
				break;
			case 404:
				Log.i("TAG_IAP", "code: not found ");
				Toast.makeText(getApplication(), "file: not found",
						Toast.LENGTH_LONG).show();
				break;
			default:
				Log.i("TAG_IAP", "code: default "+result);
				Toast.makeText(getApplication(), "No internet",
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	}

	/**
	 * A null activity simply turns off the progress callbacks.
	 */
	public void setActivity(MainActivity activity) {
		this.activity = activity;

	}

	public class MusicDownloaderBinder extends Binder {
		public MusicDownloaderServer getService() {
			return MusicDownloaderServer.this;
		}
	}

	private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				// This fires on a reconnect, or on any connected broadcast while idle, and rescans
				// for files that are still owed.
				if (Connectivity.isConnected(MusicDownloaderServer.this)
						&& (!isOnline || mCurrentDownloading == null)) {
					isOnline = true;
					restartDownloads();
				} else if (!Connectivity
						.isConnected(MusicDownloaderServer.this) && isOnline) {
					isOnline = false;
				}
			}
		}

	};

	private void restartDownloads() {
		Preferences prefs = new Preferences(this);
		String[] ids = getResources().getStringArray(R.array.stone_ids);
		for (String id : ids) {
			// A confirmed id with no stored location has been paid for but not saved, so it is
			// queued again.
			if (prefs.getLocation(id) == null && prefs.getConfirmation(id)) {
				startDownload(id);
			}
		}
	}
}
