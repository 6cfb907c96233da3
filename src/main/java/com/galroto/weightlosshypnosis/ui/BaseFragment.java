/*
 * Base for screens that drive the activity's shared video player. On creation it registers itself
 * as that player's listener, it forwards setVideo and prepareVideo requests to the player, and it
 * turns the player's callbacks into the overridable videoFinished and videoPrepared hooks. Each
 * call first checks that the activity is present and not finishing and that it offers a helper,
 * and otherwise does nothing.
 */
package com.galroto.weightlosshypnosis.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.galroto.weightlosshypnosis.MainActivity;
import com.galroto.weightlosshypnosis.ui.view.VideoViewHelper;

public class BaseFragment extends Fragment implements VideoViewHelper.VideoFinishListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (isAlive()) {
			// The cast assumes the host activity is MainActivity.
			VideoViewHelper videoHelper = ((MainActivity)getActivity()).getVideoHelper();
			if (videoHelper != null)
				videoHelper.setVideoFinishListener(this);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	protected void setVideo(String videoName, boolean loop, boolean autoplay) {
		if (isAlive()) {
			VideoViewHelper videoHelper = ((MainActivity)getActivity()).getVideoHelper();
			if (videoHelper != null)
				videoHelper.setVideo(videoName, loop, autoplay);
		}
	}
	
	protected void prepareVideo(String videoName) {
		if (isAlive()) {
			VideoViewHelper videoHelper = ((MainActivity)getActivity()).getVideoHelper();
			if (videoHelper != null)
				videoHelper.preloadVideo(videoName);
		}
	}
	
	protected void videoFinished() {
	
	}
	
	protected void videoPrepared() {
		
	}
	
	private boolean isAlive() {
		return getActivity() != null && !getActivity().isFinishing();
	}

	@Override
	public void onVideoFinished() {
		videoFinished();
	}

	@Override
	public void onPrepared() {
		videoPrepared();
	}
}
