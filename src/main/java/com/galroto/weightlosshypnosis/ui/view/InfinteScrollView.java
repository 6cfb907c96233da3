/*
 * Draws a horizontal strip of bitmaps that wraps around endlessly, scrolled by touch drags,
 * momentum flings and programmatic centring, with item-click, fade and change callbacks. Items are
 * appended by addView, which queues them until layout supplies a height, and are replaced or
 * removed through notifyChange, which keeps mViews and mPositions index-aligned. Every scroll
 * source writes the single offset mCurrentScroll and calls invalidate; onDraw wraps that offset
 * into one cycle of the strip and paints enough images to cover the width. Fling, centring and
 * fade each run as a task that produces a step about every 10 ms and applies it in
 * onProgressUpdate.
 */
package com.galroto.weightlosshypnosis.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.galroto.weightlosshypnosis.R;
import com.galroto.weightlosshypnosis.models.StonesManager;
import com.galroto.weightlosshypnosis.util.AsyncTask;

import java.util.ArrayList;

public class InfinteScrollView extends View implements Animation.AnimationListener, StonesManager.StoneNotification {	
	public interface OnAnimationListener {
		void scrollAnimationFinished();
	}

	public interface OnScrollListener {
		void onScroll();
	}

	public interface OnItemClickListener {
		void onClick(final int stone);
	}

	/**
	 * Decaying fling step: animTime counts down from its start by the real seconds elapsed, and
	 * each step is animTime * startValue * elapsed ms. With start speed 2 px/ms and a call 10 ms
	 * later, animTime becomes 0.79 and the step is 0.79 * 2 * 10 = 15.8 px. After about animTime
	 * seconds the step turns negative, which PostScrollTask reads as the end of the fling.
	 */
	public class InterpolatorDec {
		long startTime;
		float startValue;
		float animTime;

		public InterpolatorDec(float start, float time) {
			animTime = time;
			startTime = System.currentTimeMillis();
			startValue = start;
		}

		public float getValue() {
			// Flings slower than 0.1 px/ms produce no movement at all.
			if(startValue < 0.1) return 0;
			long time = System.currentTimeMillis();
			int timeDiff = (int) (time - startTime);
			if(timeDiff <= 0) timeDiff = 1;
			startTime = time;
			animTime -= timeDiff / 1000.0f;
			return animTime * startValue * timeDiff;
		}
	}
	
	/**
	 * Ids and bitmaps are parallel lists: the id at index i names the bitmap at index i, and that
	 * index is also what item clicks report.
	 */
	private ArrayList<String> mPositions = new ArrayList<String>();
	private ArrayList<Bitmap> mViews = new ArrayList<Bitmap>();
	/**
	 * Items added before the view has a height wait here and are replayed in onLayout.
	 */
	private ArrayList<String> mDelayedPositions = new ArrayList<String>();
	private ArrayList<Integer> mDelayedViews = new ArrayList<Integer>();
	private float mWidth = 0, mHeight = 0, mImageWidth = 0;
	private int mMaxViews;
	private float mCurrentScroll = 0.0f;
	private PostScrollTask scroller;
	private boolean isScrollable = true;
	private OnItemClickListener listener;
	private int lastClicked;
	private long lastTime, clickTime;
	private float speed = 0, moveX, lastPoint;
	private Rect mSrc, mDst;
	private OnAnimationListener animListener;
	private OnScrollListener scrollListener;
	private boolean isFading = false;
	private Animation mFadeOutAnimation;
	private Paint fadePaint;
	
	public InfinteScrollView(Context context) {
		super(context);
		init(context);
	}

	public InfinteScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public InfinteScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		lastClicked = -1;
		fadePaint = new Paint();
		fadePaint.setAlpha(255);
		isFading = false;
		mFadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		mFadeOutAnimation.setAnimationListener(this);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		mWidth = right - left;
		mHeight = bottom - top;
		if(mHeight > 0) {
			//Callback to add views to middle ScrollView if they couldn't be added in the first place
			for(int i=0; i < mDelayedPositions.size(); i++) {
				addView(mDelayedPositions.get(i), mDelayedViews.get(i));
			}
			mDelayedPositions = new ArrayList<String>();
			mDelayedViews = new ArrayList<Integer>();
		}
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(!mViews.isEmpty()) {
			int vNum = mViews.size();
			float childSize = vNum * mImageWidth;
			//Child has ended left, start from right
			if(mCurrentScroll < 0) {
				mCurrentScroll += childSize;
			} 
			//Child has ended right, start from left
			else if(mCurrentScroll >= childSize) {
				mCurrentScroll -= childSize;
			}
			//calculate first visible child position
			float scroll = (mCurrentScroll % childSize);
			if(scroll < 0) {
				scroll += childSize;
			}
			int first = (int) ((scroll) / mImageWidth);
			int firstPosition = (int) (first * mImageWidth - (scroll));
			//loop through visible children
			for(int i=first;i<mMaxViews+first;i++) {
				int view = i;
				// Maps a running index past the last image back to the start of the list, so the
				// strip repeats.
				while(view > vNum - 1) {
					view -= vNum;
				} 
				// While a fade runs, every image except the last clicked one is drawn with the
				// fading paint.
				if(isFading && lastClicked != view) {
					drawFadeChild(canvas, mViews.get(view), firstPosition);
				} else {
					drawChild(canvas, mViews.get(view), firstPosition);
				}
				firstPosition += mImageWidth;
			}
		}
		super.onDraw(canvas);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		for(Bitmap bmp: mViews) {
			bmp.recycle();
		}
		mViews = new ArrayList<Bitmap>();
		mPositions = new ArrayList<String>();
		super.onDetachedFromWindow();
	}
	
	@Override
	public void notifyChange(String id, int drawable) {
		changeView(id, drawable);
		invalidate();
	}
	
	public void setOnAnimationListener(OnAnimationListener animListener) {
		this.animListener = animListener;
	}
	
	public void setOnScrollListener(OnScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}
	
	public void smoothScrollTo(int item) {
		// Targets the scroll that puts the middle of the item at the middle of the view: for item
		// 2, 100 px images and a 320 px view, that is 250 - 160 = 90. The view is hidden and faded
		// out whatever the item, and onAnimationEnd then reports scrollAnimationFinished.
		if(item >= 0) {
			float itemPosition = ((float) item + 0.5f) * mImageWidth;
			new SmoothScrollTask(itemPosition - mWidth / 2).execute();
		}
		this.setVisibility(View.INVISIBLE);
		this.startAnimation(mFadeOutAnimation);
	}
	
	public void setTouchable(boolean touchable) {
		this.isScrollable = touchable;
	}
	
	public void addView(String id, int drawable) {
		if(mHeight > 0) {
			Bitmap bitmap = scaledBitmap(drawable);
			mViews.add(bitmap);
			mPositions.add(id);
		} else {
			mDelayedPositions.add(id);
			mDelayedViews.add(drawable);
		}
	}
	
	public void startFadeout(int animTime) {
		isFading = true;
		new FadeTask(animTime).execute();
	}
	
	private void drawChild(Canvas canvas, Bitmap bmp, int position) {
		// Only the horizontal edges change; top and bottom stay at 0 and mHeight from
		// scaledBitmap.
		mDst.left = position;
		mDst.right = (int) (position + mImageWidth);
		canvas.drawBitmap(bmp, mSrc, mDst, null);
	}
	
	private void drawFadeChild(Canvas canvas, Bitmap bmp, int position) {
		mDst.left = position;
		mDst.right = (int) (position + mImageWidth);
		canvas.drawBitmap(bmp, mSrc, mDst, fadePaint);
	}
	
	private void changeView(String id, int drawable) {
		// A replacement is inserted before the old entry and the old one is removed, so the index
		// stays the same. An unknown id gives index -1, the insert throws, and the catch leaves
		// both lists untouched.
		if(drawable < 0) {
			removeView(id);
		} else {
			try {
				Bitmap bitmap = scaledBitmap(drawable);
				int position = mPositions.indexOf(id);
				mViews.add(position, bitmap);
				mViews.remove(position + 1);
				
				mPositions.add(position, id);
				mPositions.remove(position + 1);
			} catch(Exception e) {
				//noop
			}
		}
	}
	
	private void removeView(String id) {
		try {
			int position = mPositions.indexOf(id);
			mViews.remove(position);
			mPositions.remove(position);
		} catch(Exception e) {
			//noop
		}
	}
	
	/**
	 * Returns the bitmap unscaled; scaling happens when drawing through mSrc and mDst. The sizes
	 * come from the first bitmap only: a 100x150 image in a 200 px-high view gives width (int)(200
	 * / 150 * 100) = 133, and a 320 px view then shows (int)(320 / 133 + 2) = 4 images. Later
	 * bitmaps use the same source rectangle, so they are expected to share that size.
	 */
	private Bitmap scaledBitmap(int id) {
		Bitmap notScaled = BitmapFactory.decodeResource(getResources(), id, null);
		if(mImageWidth == 0) {
			float imageHeight = notScaled.getHeight();
			float imageWidth = notScaled.getWidth();
			//scale images to match layout height
			mImageWidth = (int) (mHeight / imageHeight * imageWidth);
			mMaxViews = (int) (mWidth / mImageWidth + 2);
			mSrc = new Rect(0, 0, (int) imageWidth, (int) imageHeight);
			mDst = new Rect(0, 0, (int) mImageWidth, (int) mHeight);
		}
		return notScaled;
	}
	
	private void performClick(MotionEvent event) {
		if(listener != null) {
			// Converts the touch x into a strip position the same way onDraw does. With scroll
			// 250, x 60 and 3 images 100 px wide, (310 % 300) / 100 gives item 0.
			float pos = event.getX() + mCurrentScroll;
			if(pos < 0) {
				pos += mViews.size() * mImageWidth;
			}
			float scroll = (pos % (mViews.size() * mImageWidth));
			int number = (int) ((scroll) / mImageWidth);
			listener.onClick(number);
			lastClicked = number;
		}
	}
	
	public void setOnClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events are consumed even when scrolling is turned off.
		boolean retVal = true;
		long time;
		if(isScrollable) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A new touch halts any running fling.
				stopOverScroll();
				speed = 0;
				moveX = 0;
				lastPoint = event.getX();
				lastTime = System.currentTimeMillis();
				clickTime = lastTime;
				break;
			case MotionEvent.ACTION_MOVE:
				if(scrollListener != null) {
					scrollListener.onScroll();
				}
				time = System.currentTimeMillis();
				int timeDiff = (int) (time - lastTime);
				
				// Moves are applied at most every 10 ms; a smaller time difference would make the
				// speed division jumpy. Speed is in px per ms, positive when the finger moves
				// right, and each new sample is averaged with the previous speed.
				if(timeDiff >= 10) {
					mCurrentScroll += lastPoint - event.getX();
					float x = event.getX();
					float change = x - lastPoint;
					moveX += change;
					float newspeed = change / timeDiff;
					speed = (speed + newspeed) / 2.0f;
					lastPoint = x;
					lastTime = time;
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				lastTime = System.currentTimeMillis();
				moveX += event.getX() - lastPoint;
				// A touch shorter than 200 ms that moved less than 20 px either way counts as a
				// click; anything else starts a fling at the averaged speed.
				if(lastTime - clickTime < 200 && moveX < 20 && moveX > -20) {
					performClick(event);
				} else {
					makeOverScroll();
				}
				break;
			default:
				retVal = super.onTouchEvent(event);
				break;
			}
		}
		return retVal;
	}
	
	private void makeOverScroll() {
		stopOverScroll();
		scroller = new PostScrollTask(speed);
		scroller.execute();
	}
	
	private void stopOverScroll() {
		if(scroller != null) {
			scroller.stop();
			scroller = null;
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if(animListener != null) {
			animListener.scrollAnimationFinished();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
	
	private class PostScrollTask extends AsyncTask<Void, Float, Void> {

		InterpolatorDec interpolator;
		private boolean isStopped = false;
		private boolean moveLeft = true;

		public PostScrollTask(float speed) {
			// A negative speed (finger moving left) makes the fling increase mCurrentScroll,
			// continuing the drag direction; the interpolator is given only the magnitude.
			moveLeft = speed < 0 ? true : false;
			float nspeed = moveLeft ? speed * -1 : speed;
			interpolator = new InterpolatorDec(nspeed, 0.8f);
		}

		@Override
		protected Void doInBackground(Void... params) {
			while (!isStopped) {
				try {
					final float change = interpolator.getValue();
					publishProgress(change);
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Float... values) {
			if (!isStopped) {
				float scroll = values[0];
				// A NaN or infinite step is treated as zero, so it ends the fling instead of
				// corrupting the offset.
				if(Float.isNaN(scroll) || Float.isInfinite(scroll)) scroll = 0;
				if (scroll <= 0)
					stop();
				else {
					if (moveLeft) {
						mCurrentScroll += scroll;
					} else {
						mCurrentScroll -= scroll;
					}
					invalidate();
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// A newer fling may have replaced this task; that one keeps running.
			if (scroller == this) {
				stopOverScroll();
			}
		}

		public void stop() {
			isStopped = true;
		}
	}
	
	private class SmoothScrollTask extends AsyncTask<Void, Float, Void> {

		private boolean isStopped = false;
		private Boolean moveLeft = null;
		private float difference = 0;
		private float totalScrolled = 0;
		private float speed = 0;
		private float animTime = 1000;
		private float desiredScroll = 0;

		/**
		 * difference is current minus target, chosen by getDiff among equivalent targets one strip
		 * apart, and speed spreads it over 1000 ms. This writes the shared lastTime field that
		 * touch handling also uses.
		 */
		public SmoothScrollTask(float desiredScroll) {
			this.desiredScroll = desiredScroll;
			difference = getDiff(desiredScroll);
			speed = difference / animTime;
			if(moveLeft == null) moveLeft = speed < 0 ? true : false;
			if (moveLeft) {
				speed *= -1;
			}
			lastTime = System.currentTimeMillis();
		}
		
		/**
		 * Compares the direct distance with the distances through one wrap in either direction and
		 * keeps the shortest, setting moveLeft when a wrapped route wins. With current 0, target
		 * 90 and a 300 px strip, the candidates are -90, 210 and -390, so -90 is kept and moveLeft
		 * stays null for the constructor to set from the sign.
		 */
		private float getDiff(float desiredScroll) {
			float dif1 = mCurrentScroll - desiredScroll;
			float dif2 = mCurrentScroll + mViews.size() * mImageWidth - desiredScroll;
			float dif3 = mCurrentScroll - mViews.size() * mImageWidth - desiredScroll;
			float minimal = Math.min(dif1 < 0 ? -dif1 : dif1, dif2 < 0 ? -dif2 : dif2);
			if(minimal == (dif2 < 0 ? -dif2 : dif2)) {
				dif1 = dif2;
				moveLeft = false;
			} 
			minimal = Math.min(dif1 < 0 ? -dif1 : dif1, dif3 < 0 ? -dif3 : dif3);
			if(minimal == (dif3 < 0 ? -dif3 : dif3)) {
				dif1 = dif3;
				moveLeft = true;
			} 
			return dif1;
		}

		@Override
		protected Void doInBackground(Void... params) {
			while (!isStopped) {
				try {
				    long time = System.currentTimeMillis();
				    int timeDiff = (int) (time - lastTime);
				    if(timeDiff <= 0) timeDiff = 1;
				    lastTime = time;
				    float diff = speed * timeDiff;
					publishProgress(diff);
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Float... values) {
			if (!isStopped) {
				float change = values[0];
				// totalScrolled tracks progress with the same sign as difference; in the -90
				// example each 10 ms step moves 0.9 px and stops once totalScrolled reaches -90.
				totalScrolled += moveLeft ? -change : change;
				if(moveLeft) {
					mCurrentScroll += change;
					if(difference >= totalScrolled) {
						stop();
					}
				} else {
					mCurrentScroll -= change;
					if(difference <= totalScrolled) {
						stop();
					}
				}
				invalidate();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cancels any running fling and snaps to the exact target, removing the rounding left
			// by the stepwise movement.
			stopOverScroll();
			mCurrentScroll = desiredScroll;
			invalidate();
		}

		public void stop() {
			isStopped = true;
		}
	}
	
	private class FadeTask extends AsyncTask<Void, Float, Void> {

		private boolean isStopped = false;
		private int animTime = 0;
		private long startTime;

		public FadeTask(int time) {
			animTime = time;
			startTime = System.currentTimeMillis();
		}

		@Override
		protected Void doInBackground(Void... params) {
			while (!isStopped) {
				try {
					long time = System.currentTimeMillis();
					float diff = time - startTime;
					float alpha;
					if(diff == 0) {
						alpha = 1;
					} else {
						// Alpha falls linearly from full to zero over animTime ms. With animTime 0
						// the division gives negative infinity, which onProgressUpdate turns into
						// 0, so the fade completes on its first step.
						alpha = 1 - (diff / animTime);
					}
					publishProgress(alpha * 255.0f);
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Float... values) {
			if (!isStopped) {
				float alpha = values[0];
				if(Float.isNaN(alpha) || Float.isInfinite(alpha)) alpha = 0;
				if(alpha <= 0) alpha = 0;
				fadePaint.setAlpha((int) alpha);
				invalidate();
				if(alpha <= 0) {
					stop();
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			stop();
		}

		public void stop() {
			isStopped = true;
		}
	}
}
