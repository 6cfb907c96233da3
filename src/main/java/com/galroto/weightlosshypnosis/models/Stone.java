/*
 * Model of one purchasable audio item: ids, drawables, title, text, audio length, audio path and
 * download state. A stone is active when its audio path is non-empty. The drawable it shows then
 * switches between the active and not-active resources. Only the constructor and setAudio update
 * that drawable, so audio changes must go through setAudio to keep both in step.
 */
package com.galroto.weightlosshypnosis.models;

public class Stone {

	private String mRequestId = "";
	/**
	 * Starts at -1; StonesManager also stores negative values here once a download has ended.
	 */
	private int mDownloadProgress = -1;

	private int mId;
	private int mDrawableActive;
	private int mDrawableNotActive;
	private int mCurrentDrawable;
	private String mTitle;
	private String mText;
	private String mAudioLength;
	private String mBuyId;
	private String mAudio;

	public Stone(int id, String stoneBuyId, int drawableActive, int drawableNotActive, String title, String text, String audio, String audioLength) {
		this.mId = id;
		this.mDrawableActive = drawableActive;
		this.mDrawableNotActive = drawableNotActive;
		this.mAudio = (audio == null) ? "" : audio;
		// This depends on mAudio, which is assigned just above, because isActive reads it.
		mCurrentDrawable = isActive() ? drawableActive : drawableNotActive;
		this.mTitle = title;
		this.mText = text;
		this.mAudioLength = audioLength;
		this.mBuyId = stoneBuyId;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public int getDrawable() {
		return mCurrentDrawable;
	}

	public String getBuyId() {
		return mBuyId;
	}

	public void setBuyId(String buyId) {
		this.mBuyId = buyId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		this.mText = text;
	}

	public String getAudio() {
		return mAudio;
	}

	public void setAudio(String audio) {
		// A null path becomes "". The stone then turns inactive and shows the not-active drawable.
		mAudio = (audio == null) ? "" : audio;
		if (isActive()) {
			mCurrentDrawable = mDrawableActive;
		} else {
			mCurrentDrawable = mDrawableNotActive;
		}
	}

	public String getAudioLength() {
		return mAudioLength;
	}

	public void setAudioLength(String audioLength) {
		this.mAudioLength = audioLength;
	}

	public String getRequestId() {
		return mRequestId;
	}

	public void setRequestId(String requestId) {
		mRequestId = requestId;
	}

	public boolean isActive() {
		return (mAudio != null && mAudio.length() > 0);
	}

	public void setProgress(int progress) {
		mDownloadProgress = progress;
	}

	public int getProgress() {
		return mDownloadProgress;
	}

}
