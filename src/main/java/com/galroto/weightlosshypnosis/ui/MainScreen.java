/*
 * Fills an InfinteScrollView with the stones of the activity's StonesManager and opens a dialog
 * for a tapped stone. The dialog's action button is built in code, and its label follows the
 * stone's state; StonesManager messages arrive through mHandler and redraw it. mDialog and
 * mEnterStone together gate taps, so only one dialog opens at a time and none opens once a stone
 * is being entered. Entering closes the dialog, scrolls to the stone and fades the carousel, and
 * the carousel's animation callback asks the activity to start that stone's video. The fragment's
 * arguments choose the logo or water video, restart the music and offer the bundle.
 */
package com.galroto.weightlosshypnosis.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galroto.weightlosshypnosis.MainActivity;
import com.galroto.weightlosshypnosis.R;
import com.galroto.weightlosshypnosis.models.Stone;
import com.galroto.weightlosshypnosis.models.StonesManager;
import com.galroto.weightlosshypnosis.storage.Preferences;
import com.galroto.weightlosshypnosis.ui.view.DialogView;
import com.galroto.weightlosshypnosis.ui.view.InfinteScrollView;
import com.galroto.weightlosshypnosis.util.Fonts;

/**
 * The carousel of stones over the water video, with the stone dialog, the bundle offer and the
 * sound switch.
 */
public class MainScreen extends BaseFragment implements InfinteScrollView.OnItemClickListener,
		InfinteScrollView.OnScrollListener, InfinteScrollView.OnAnimationListener {

	/**
	 * Passed to the carousel's startFadeout when a stone is entered.
	 */
	private static final int FADE_TIME = 1000;

	private InfinteScrollView mScrollView;
	private ImageView mAudioSwitch;
	private RelativeLayout mDialogLayout;
	private DialogView mDialog;
	private TextView mDialogButton;
	/**
	 * Stone of the open dialog, or null when none is open; updateButton and the handler read it.
	 */
	private Stone mDialogStone;
	/**
	 * The stone whose session starts once the carousel has faded.
	 */
	private Stone mEnterStone;
	private StonesManager mStonesManager;

	/**
	 * Messages from StonesManager: 2 loading, 1 succeeded, 4 failed. The stone already carries its
	 * new state, so the open dialog only redraws its button.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// No redraw happens with no dialog open or for messages about another stone; msg.obj
			// is matched to the buy id ignoring case.
			if (mDialogStone != null && mDialogStone.getBuyId().equalsIgnoreCase((String) msg.obj)) {
				updateButton();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.main_screen, container, false);
		mScrollView = (InfinteScrollView) content.findViewById(R.id.scroll_view);
		mAudioSwitch = (ImageView) content.findViewById(R.id.audio_switch);
		mDialogLayout = (RelativeLayout) content.findViewById(R.id.dialog_view);
		return content;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MainActivity activity = (MainActivity) getActivity();
		// Missing arguments act as an empty bundle, so each flag takes its default: logo shown,
		// music not restarted, no bundle offer.
		Bundle args = getArguments() == null ? new Bundle() : getArguments();

		mStonesManager = activity.getStonesManager();
		mStonesManager.loadStones();
		for (Stone stone : mStonesManager.getStones()) {
			// Stones are added in getStones order, and onClick uses the tapped position directly
			// as an index into getStones.
			mScrollView.addView(stone.getBuyId(), stone.getDrawable());
		}
		mStonesManager.setNotification(mScrollView);
		mStonesManager.setHandler(mHandler);
		mScrollView.setOnClickListener(this);
		mScrollView.setOnScrollListener(this);
		mScrollView.setOnAnimationListener(this);

		// The icon starts from what the activity is playing now, not from a stored setting.
		mAudioSwitch.setImageResource(activity.isPlaying() ? R.drawable.sound_on : R.drawable.sound_off);
		mAudioSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchSound();
			}
		});

		// The logo plays once; its end starts the water background.
		if (args.getBoolean("show_logo", true)) {
			setVideo("logo", false, true);
		} else {
			setVideo("water_bg", true, true);
		}
		if (args.getBoolean("restart_music", false)) {
			activity.play(getString(R.string.sound_hope), true);
		}
		// Every stone that StonesManager counts as the bundle gets its own offer dialog.
		if (args.getBoolean("need_all_11", false)) {
			for (Stone stone : mStonesManager.getStones()) {
				if (mStonesManager.isBuyAllStone(stone)) {
					showBuyAllDialog(stone);
				}
			}
		}
	}

	@Override
	protected void videoFinished() {
		super.videoFinished();
		// The logo is the only video this screen sets without looping; the water video set here
		// loops.
		setVideo("water_bg", true, true);
	}

	/**
	 * Closes an open stone dialog and returns true; false lets the activity handle back. As in the
	 * session, a back press while the dialog grows is taken without closing it.
	 */
	public boolean onBackPressed() {
		if (mDialog != null) {
			if (!mDialog.isAnimating()) {
				closeDialog();
			}
			return true;
		}
		return false;
	}

	@Override
	public void onScroll() {
		((MainActivity) getActivity()).playRandomSound();
	}

	@Override
	public void onClick(int stone) {
		// Taps are ignored while a dialog is open or once a stone is being entered.
		if (mDialog == null && mEnterStone == null) {
			showStoneDialog(mStonesManager.getStones().get(stone));
		}
	}

	@Override
	public void scrollAnimationFinished() {
		// The activity check skips the start when the fragment is no longer attached.
		if (mEnterStone != null && getActivity() != null) {
			((MainActivity) getActivity()).startVideo(mEnterStone);
		}
	}

	private void showStoneDialog(final Stone stone) {
		MainActivity activity = (MainActivity) getActivity();
		// Inflated with mDialogLayout as the parent but not attached, so it is added to the screen
		// only at the end.
		View content = LayoutInflater.from(activity).inflate(R.layout.stone_dialog, mDialogLayout, false);
		mDialog = (DialogView) content.findViewById(R.id.dialog_stone_view);
		mDialogStone = stone;
		((TextView) content.findViewById(R.id.stone_title)).setText(stone.getTitle());
		((TextView) content.findViewById(R.id.stone_text)).setText(stone.getText());
		((TextView) content.findViewById(R.id.stone_time)).setText(stone.getAudioLength());

		mDialogButton = new TextView(activity);
		mDialogButton.setTextColor(getResources().getColor(android.R.color.white));
		mDialogButton.setBackgroundColor(getResources().getColor(R.color.blue));
		// setPadding and the margin below take pixels, not density-independent units.
		mDialogButton.setPadding(24, 12, 24, 12);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.leftMargin = 24;
		((ViewGroup) content.findViewById(R.id.bottom_buttons)).addView(mDialogButton, params);
		// The first label is set here; later changes come through mHandler.
		updateButton();
		mDialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state is read at tap time: an active stone enters and a negative progress
				// buys. A tap during a download (progress 0 or more, for example 40) does nothing.
				if (stone.isActive()) {
					enter(stone);
				} else if (stone.getProgress() < 0) {
					buy(stone);
				}
			}
		});
		content.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});

		mDialogLayout.addView(content);
		activity.playSound(R.raw.swipe);
		mDialog.setVisibility(View.VISIBLE);
		Fonts.applyStyle(activity, mDialog, R.id.stone_title, R.id.stone_text, R.id.stone_time);
		// The generated button has no id, so it gets the typeface directly rather than through
		// applyStyle.
		mDialogButton.setTypeface(Fonts.getTfFont(activity));
	}

	/**
	 * Enter for an active stone, the percentage while it downloads, else Buy.
	 */
	private void updateButton() {
		// The order matters: an active stone reads Enter whatever its progress, and progress 0
		// already counts as downloading.
		if (mDialogStone.isActive()) {
			mDialogButton.setText(R.string.button_stone_enter);
		} else if (mDialogStone.getProgress() >= 0) {
			mDialogButton.setText(getString(R.string.button_stone_downloading, mDialogStone.getProgress()));
		} else {
			mDialogButton.setText(R.string.button_stone_buy);
		}
	}

	private void closeDialog() {
		// The parent is captured now because the listener runs later, when mDialog is already
		// null.
		final View content = (View) mDialog.getParent();
		// The dialog leaves the screen when its shrink has faded out.
		mDialog.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				mDialogLayout.removeView(content);
			}
		});
		mDialog.setVisibility(View.GONE);
		// The fields clear at once, so a new dialog can open and handler messages stop redrawing
		// while the old view is still animating out.
		mDialog = null;
		mDialogStone = null;
		mDialogButton = null;
	}

	/**
	 * A stone whose purchase is confirmed downloads again; any other goes to the purchase flow.
	 */
	private void buy(Stone stone) {
		MainActivity activity = (MainActivity) getActivity();
		// The confirmation is stored per buy id.
		if (new Preferences(activity).getConfirmation(stone.getBuyId())) {
			mStonesManager.directDownload(stone);
		} else {
			activity.getPurchaseHelper().buy(activity, stone.getBuyId(), activity);
		}
	}

	private void enter(Stone stone) {
		// Closing first leaves mDialog null; mEnterStone then takes over blocking taps.
		closeDialog();
		((MainActivity) getActivity()).play(getString(R.string.sound_intrigue_start), false);
		mEnterStone = stone;
		mScrollView.setTouchable(false);
		// The index in getStones is the carousel position, as in onClick.
		mScrollView.smoothScrollTo(mStonesManager.getStones().indexOf(stone));
		mScrollView.startFadeout(FADE_TIME);
	}

	private void showBuyAllDialog(final Stone stone) {
		// The negative button has no listener, so it only dismisses the dialog.
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.buy11_dialog)
				.setMessage(R.string.buy11_dialog_2)
				.setPositiveButton(R.string.buy11_dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						buy(stone);
					}
				})
				.setNegativeButton(R.string.buy11_dialog_no, null)
				.create().show();
	}

	/**
	 * Turns the hope music and the water sounds off together, or both on again.
	 */
	private void switchSound() {
		MainActivity activity = (MainActivity) getActivity();
		// The settings live in the private shared preferences file named after the package.
		SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		// The new state is the opposite of what the activity is playing now.
		boolean on = !activity.isPlaying();
		// Playback is stopped before the settings are written, and restarted only after they are
		// committed as true; commit writes synchronously.
		if (!on) {
			activity.stop();
		}
		prefs.edit().putBoolean(MainActivity.SETTING_HOPE_PLAY, on).putBoolean(MainActivity.SETTING_WATER_SOUND, on).commit();
		if (on) {
			activity.play(getString(R.string.sound_hope), true);
		}
		mAudioSwitch.setImageResource(on ? R.drawable.sound_on : R.drawable.sound_off);
	}
}
