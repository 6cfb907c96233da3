/*
 * Builds the stone list from resource arrays and stored purchase data, and passes purchases and
 * downloads to a bound MusicDownloaderServer. start() starts and binds the service; on the first
 * connection it restores owned songs from the activity's inventory. If the binding is not ready,
 * confirm and directDownload only request a new bind and drop the call. Download progress comes
 * back through update, which changes the matching stone and tells the StoneNotification and the
 * Handler. loadStones must run first, or update does nothing and getStones returns null.
 */
package com.galroto.weightlosshypnosis.models;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.galroto.weightlosshypnosis.MainActivity;
import com.galroto.weightlosshypnosis.R;
import com.galroto.weightlosshypnosis.emanazon.server.MusicDownloaderServer;
import com.galroto.weightlosshypnosis.expansion.ExpansionHelper;
import com.galroto.weightlosshypnosis.storage.Preferences;
import com.galroto.weightlosshypnosis.util.iap.Inventory;
import com.galroto.weightlosshypnosis.util.iap.Purchase;

import java.io.File;
import java.util.ArrayList;

public class StonesManager {

	public interface StoneNotification {
		public void notifyChange(String sku, int drawable);
	}

	public static final String ALL_11_SKU = "com.rosberry.galroto.stone.google.all_11";
	public static final String STONE_FREE_SKU = "com.rosberry.galroto.stone.google.weight_loss";

	private ArrayList<Purchase> delayedConfirmation = new ArrayList<>();
	/**
	 * Buy id of the stone at index 0, set in loadStone; until then isBuyAllStone is always false.
	 */
	private String mBuyAllId;
	private Preferences mPrefs;
	/**
	 * Makes the restore on connect happen only once, even if the service disconnects and
	 * reconnects.
	 */
	private boolean mRestorePurchases = false;

	private StoneNotification mNotify;
	private ArrayList<Stone> mStones;

	private boolean mDownloaderBound;
	private MusicDownloaderServer mService;
	private ServiceConnection mConnection;
	private MainActivity activity;
	private Handler mNotificationHandler;

	Context mContext;

	public StonesManager(Context context) {
		// The context must be a MainActivity, or this cast throws.
		this.activity = (MainActivity) context;
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mDownloaderBound = false;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				MusicDownloaderServer.MusicDownloaderBinder binder = (MusicDownloaderServer.MusicDownloaderBinder) service;
				mDownloaderBound = true;
				mService = binder.getService();
				mService.setActivity(StonesManager.this.activity);
				if (!mRestorePurchases) {
					if (activity != null && !activity.isFinishing()) {
						StonesManager.this.restoreAll(activity.getInventory());
					}
					mRestorePurchases = true;
				}
			}
		};
		this.mContext = context;
	}

	public void start() {
		bindSevice();
	}

	public void stop() {
		unbindService();
	}

	private void bindSevice() {
		Intent bindIntent = new Intent(mContext, MusicDownloaderServer.class);
		// Starting the service as well as binding it keeps it alive after unbindService.
		mContext.startService(bindIntent);
		mContext.bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbindService() {
		// unbindService throws IllegalArgumentException for a connection that is not bound, so the
		// flag guards it.
		if (mDownloaderBound) {
			mDownloaderBound = false;
			mContext.unbindService(mConnection);
		}
	}

	public boolean isBuyAllStone(Stone stone) {
		return stone.getBuyId().equals(mBuyAllId);
	}

	public ArrayList<Stone> getStones() {
		// Shallow copy: callers can change the list freely but share the same Stone objects.
		return (mStones == null) ? null : (ArrayList<Stone>) mStones.clone();
	}

	public void loadStones() {
		mPrefs = new Preferences(mContext);
		ArrayList<Stone> stones = new ArrayList<Stone>();
		String[] stoneTitles = mContext.getResources().getStringArray(R.array.stone_titles);
		String[] stoneTexts = mContext.getResources().getStringArray(R.array.stone_text);
		String[] stoneTime = mContext.getResources().getStringArray(R.array.stone_audio_time);
		String[] stoneBuyIds = mContext.getResources().getStringArray(R.array.stone_ids);
		// Both drawable arrays are indexed like stone_ids. The other string arrays need at least
		// as many entries, and stone_ids may hold at most 12. Indexes 0 and 1 use one drawable for
		// both states.
		int[] STONE_DRAWABLE_SELECTED_IDS = {R.drawable.all_11, R.drawable.weight_loss, R.drawable.craving_buster, R.drawable.freedom, R.drawable.jump, R.drawable.live_to_eat, R.drawable.lower, R.drawable.master, R.drawable.move, R.drawable.movement, R.drawable.releasing, R.drawable.sing};
		int[] STONE_DRAWABLE_DESELECTED_IDS = {R.drawable.all_11, R.drawable.weight_loss, R.drawable.craving_buster_locked, R.drawable.freedom_locked, R.drawable.jump_locked, R.drawable.live_to_eat_locked, R.drawable.lower_locked, R.drawable.master_locked, R.drawable.move_locked, R.drawable.movement_locked, R.drawable.releasing_locked, R.drawable.sing_locked};
		Stone stone;
		for (int i = 0; i < stoneBuyIds.length; i++) {
			stone = loadStone(i, stoneBuyIds[i], STONE_DRAWABLE_SELECTED_IDS[i], STONE_DRAWABLE_DESELECTED_IDS[i], stoneTitles[i], stoneTexts[i], "", stoneTime[i]);
			if (stone != null) {
				stones.add(stone);
			}
		}
		mStones = stones;
	}

	/**
	 * Returns null for index 0 once that id is confirmed purchased, so loadStones leaves the
	 * buy-all item out.
	 */
	private Stone loadStone(int position, String id, int drawableIdActive, int drawableIdNotActive, String title, String text, String audio, String audioLength) {
		Stone stone = new Stone(position, id, drawableIdActive, drawableIdNotActive, title, text, "", audioLength);
		if (position == 0) {
			mBuyAllId = id;
			if (mPrefs.getConfirmation(id)) {
				return null;
			}
		}

		// The free stone always takes its audio path from the expansion file location.
		if (id.equalsIgnoreCase(STONE_FREE_SKU)) {
			stone.setAudio(ExpansionHelper.getExpansionLocation(mContext, "main.1.com.galroto.weightlosshypnosis.obb"));
			Log.i("TAG", "expansion loc: " + stone.getAudio());
		} else if (check(stone.getBuyId())) {
			stone.setAudio(mPrefs.getLocation(id));
		} else {
			stone.setAudio("");
		}

		return stone;
	}

	/**
	 * True only if the purchase is confirmed, a location is stored, and location + ".mp3" exists
	 * as a regular file. For example, the location "/data/song" checks "/data/song.mp3".
	 */
	private boolean check(String id) {
		boolean response = false;
		if (mPrefs.getConfirmation(id)) {
			String audio = mPrefs.getLocation(id);
			if (audio != null && audio.length() > 0) {
				Log.i("TAG", "check path: " + audio + " + .mp3");
				File file = new File(audio + ".mp3");
				if (file.exists() && file.isFile()) {
					response = true;
				}
			}
		}
		return response;
	}

	public void confirm(Purchase purchase) {
		Log.i("TAG_IAP", "Try confirm iap");
		// When not bound, this only asks for a new bind, and this purchase is not kept for later.
		if (!mDownloaderBound) {
			Log.i("TAG_IAP", "Downloader not bound. Confirm fail");
			bindSevice();
			return;
		} else if (purchase == null) {
			Log.i("TAG_IAP", "Confirm iap fail - mDownloaderBound: " + mDownloaderBound + " purchase: " + (purchase == null));
			return;
		}
		String stoneId = purchase.getSku();
		Log.i("TAG_IAP", "Try confirm iap: " + stoneId);
		if (stoneId != null) {
			String token = purchase.getOriginalJson();
			String signa = purchase.getSignature();
			// Token and signature are saved per SKU before the service is asked to confirm them.
			new Preferences(mContext).putToken(stoneId, token);
			new Preferences(mContext).putSignature(stoneId, signa);
			Log.i("TAG_IAP", "Purchase:");
			mService.confirmToken(stoneId, signa, token);
		}
	}

	public void directDownload(Stone stone) {
		if (!mDownloaderBound) {
			Log.i("TAG_IAP", "Downloader not bound. Direct download failed");
			bindSevice();
		} else {
			try {
				String stoneId = stone.getBuyId();
				mService.startDownload(stoneId);
			} catch (Exception e) {
			}
		}
	}

	public void restoreAll(Inventory result) {
		if (mDownloaderBound && result != null) {
			mService.restoreSongs(result);
		}
	}

	/**
	 * progress >= 0 means still loading and sends handler code 2. -1 means finished: the audio
	 * path is reloaded from preferences and code 1 is sent. Anything below -1 means failed: the
	 * audio is cleared and code 4 is sent. For example, update(id, -2) sets audio "" and the
	 * not-active drawable, then sends code 4.
	 */
	public void update(String buyId, int progress) {
		if (mStones != null) {
			Stone stone;
			for (int i = 0; i < mStones.size(); i++) {
				stone = mStones.get(i);
				if (stone.getBuyId().equalsIgnoreCase(buyId)) {
					if (progress < 0) {
						if (progress < -1) {
							stone.setAudio(null);
						} else {
							String path = mPrefs.getLocation(buyId);
							stone.setAudio(path);
						}
						stone.setProgress(progress);
						if (mNotify != null) {
							// For the buy-all SKU, the listener gets drawable -1 and the stone
							// leaves the list, but no handler message is sent. The break below
							// makes removing it inside the loop harmless.
							if (buyId.equalsIgnoreCase(ALL_11_SKU)) {
								mNotify.notifyChange(buyId, -1);
								mStones.remove(stone);
							} else {
								mNotify.notifyChange(buyId, stone.getDrawable());
								// message codes: 4 = failed, 1 = succeeded, 2 = loading
								if (progress < -1) {
									mNotificationHandler.sendMessage(Message.obtain(null, 4, buyId));
								} else {
									mNotificationHandler.sendMessage(Message.obtain(null, 1, buyId));
								}
							}
						}
					} else if (mNotificationHandler != null) {
						stone.setProgress(progress);
						mNotificationHandler.sendMessage(Message.obtain(null, 2, buyId));
					}
					// Only the first stone whose buy id matches, ignoring case, is updated.
					break;
				}
			}
		}
	}

	public void setNotification(StoneNotification notify) {
		mNotify = notify;
	}

	public boolean isEmpty() {
		return mStones == null || mStones.isEmpty();
	}

	public void setHandler(Handler notificationHandler) {
		mNotificationHandler = notificationHandler;
	}

}
