/*
 * Animates a dialog box open and closed by changing its own layout size, then fading its content.
 * A pending show is set up in onLayout: it records the full size, shrinks the view to the size of
 * the anim drawable, centers it and starts resize. resize reschedules itself every 10 ms, growing
 * the width and then the height. Hiding with GONE starts resizeBack, which shrinks the height and
 * then the width back to the start size and then fades out. The forward and back flags are shared
 * by these methods and stop setVisibility from starting a second animation while one runs.
 */
package com.galroto.weightlosshypnosis.ui.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.galroto.weightlosshypnosis.R;

public class DialogView extends FrameLayout {

  /**
   * Refreshed on every onLayout; each resize step writes the new width and height into it. It is
   * null until the first layout.
   */
  private ViewGroup.LayoutParams params;
  private boolean animationForward = false;
  private boolean animationBack = false;

  private RelativeLayout cancelView;
  
  /**
   * Duration in ms for each dimension: width and height each take about this long.
   */
  private int animTime = 500;

  /**
   * Pixels per ms, recomputed when each animation starts. For example, mWidth 600 and animTime 500
   * give 1.2, so a step 10 ms later adds 12 px.
   */
  private float speedX = 0.8f;
  private float speedY = 0.8f;

  /**
   * Full target size, captured once in onLayout; 0 means it has not been captured yet, which lets
   * onLayout take the capture branch.
   */
  private int mWidth = 0;
  private int mHeight = 0;
  
  private int currentWidth = 126;
  private int currentHeight = 126;

  private int initialSize = 126;

  /**
   * Time of the previous step; 0 marks the first step, which then moves by a zero delay.
   */
  private long lastResize = 0;
  /**
   * Summed only while shrinking and reset when the shrink ends.
   */
  private long timePassed = 0;

  private Animation fadeIn;
  private Animation fadeOut;

  public DialogView(Context context) {
    super(context);
    initAnim();
  }

  public DialogView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAnim();
  }

  public DialogView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAnim();
  }
  
  public boolean isAnimating() {
    return animationForward || animationBack;
  }

  /**
   * With inJustDecodeBounds set, only the drawable's dimensions are read and no bitmap is kept;
   * its height is the start and end size for both axes.
   */
  private void initAnim() {
    fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
    fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);

    BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(getContext().getResources(), R.drawable.anim, opts);
    
    initialSize = opts.outHeight;
    currentWidth = opts.outWidth;
    currentHeight = opts.outHeight;
  }

  @Override
  public void setVisibility(int visibility) {
    // During an animation the change is applied without starting another run; stopAnimation and
    // the step runnables depend on this when they call setVisibility themselves.
    if (!animationBack && !animationForward) {
      if (visibility == VISIBLE) {
        startAnimation(true);
      } else if (visibility == GONE) {
        startAnimation(false);
      }
    }
    super.setVisibility(visibility);
  }

  /**
   * Only the fade-out gets the listener, so it hears the end of the close sequence.
   */
  public void setAnimationListener(Animation.AnimationListener listener) {
    fadeOut.setAnimationListener(listener);
  }

  private void startAnimation(boolean forward) {
    if (forward) {
      animationForward = true;
    } else {
      animationBack = true;
      // Hides the content so only the empty frame shrinks.
      getChildAt(0).setVisibility(View.GONE);
      if (cancelView != null) {
        cancelView.setVisibility(View.INVISIBLE);
      }
      resizeBack(0);
    }
  }

  private void stopAnimation() {
    // Reset so that the first step of the next run has no delay.
    lastResize = 0;
    if (animationForward) {
      animationForward = false;

      getChildAt(0).startAnimation(fadeIn);
      getChildAt(0).setVisibility(View.VISIBLE);
      if (cancelView != null) {
        cancelView.startAnimation(fadeIn);
        cancelView.setVisibility(View.VISIBLE);
      }
    } else if (animationBack) {
      // Called before the flag is cleared, so the override does not start a new close.
      setVisibility(View.GONE);
      animationBack = false;
    }
  }

  // Grows the view step by step: first the width, then the height
  private void resize(final int time) {
    // Each step measures the real time since the last one, so late posts still keep the overall
    // speed. Adding the float step to the int size truncates the fraction.
    postDelayed(new Runnable() {
      boolean finished = false;

      public void run() {
        if (time == 0) {
          speedX = (float) mWidth / animTime;
          speedY = (float) mHeight / animTime;
          
          currentWidth = initialSize;
          currentHeight = initialSize;

          // animationForward is already true here, so this call only shows the view.
          setVisibility(View.VISIBLE);
        }
        long curr = System.currentTimeMillis();
        float delay = 0;
        if (lastResize != 0)
          delay = curr - lastResize;
        lastResize = curr;

        if (currentWidth < mWidth) {
          currentWidth += speedX * delay;
          if (currentWidth > mWidth) {
            currentWidth = mWidth;
          }
          params.width = currentWidth;
          params.height = currentHeight;
          setLayoutParams(params);
        } else if (currentHeight < mHeight) {
          currentHeight += speedY * delay;
          if (currentHeight > mHeight) {
            currentHeight = mHeight;
          }
          
          params.width = currentWidth;
          params.height = currentHeight;
          setLayoutParams(params);
        } else {
          finished = true;
          stopAnimation();
        }
        // Posts the next step 10 ms later until both sizes reach the target.
        if (!finished) {
          resize(10);
        }
      }
    }, time);
  }

  // Shrinks the view step by step: first the height, then the width
  private void resizeBack(final int time) {
    postDelayed(new Runnable() {
      private boolean finished = false;

      public void run() {
        if (time == 0) {
          speedX = (float) mWidth / animTime;
          speedY = (float) mHeight / animTime;

          // The override applied GONE right after posting this step, so the view is shown again
          // for the shrink.
          setVisibility(View.VISIBLE);
        }

        long curr = System.currentTimeMillis();
        float delay = 0;
        if (lastResize != 0) {
          delay = curr - lastResize;
          timePassed += (curr - lastResize);
        }
        lastResize = curr;

        // Height shrinks first, the reverse of the grow order.
        if (currentHeight > initialSize) {
          currentHeight -= speedY * delay;
          if (currentHeight < initialSize) {
            currentHeight = initialSize;
          }
          params.width = currentWidth;
          params.height = currentHeight;
          setLayoutParams(params);
        } else if (currentWidth > initialSize) {
          currentWidth -= speedX * delay;
          if (currentWidth < initialSize) {
            currentWidth = initialSize;
          }
          params.width = currentWidth;
          params.height = currentHeight;
          setLayoutParams(params);
        } else {
          timePassed = 0;
          finished = true;
          stopAnimation();
        }
        // The fade-out starts once, when the shrink has ended.
        if (finished) {
          fadeOut.setDuration(200);
          startAnimation(fadeOut);
        }
        if (!finished) {
          resizeBack(10);
        }
      }
    }, time);
  }
  
  /**
   * Natural height of bottom_buttons, measured once; 1 marks that no such view was found, so any
   * value above 0 skips the measuring.
   */
  int measuredHeight = 0;
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (measuredHeight <= 0) {
      View child = getChildAt(0).findViewById(R.id.bottom_buttons);
      if (child != null) {
        // set a fake wrap height, so we get the BEST size
        child.measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        measuredHeight = child.getMeasuredHeight();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else {
        measuredHeight = 1;
      }
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    params = getLayoutParams();

    // Runs once per show, only while a grow is pending and no size has been captured.
    if (animationForward && mWidth == 0) {
      if (isFullscreen()) {
        wrapText();
      }
      
      cancelView = (RelativeLayout) ((View) getParent()).findViewById(R.id.cancel_layout);
      
      // Stays hidden until the first grow step makes it visible at the start size.
      setVisibility(View.INVISIBLE);

      getChildAt(0).setVisibility(View.GONE);
      if (cancelView != null) {
        cancelView.setVisibility(View.INVISIBLE);
      }

      params.height = currentHeight;
      params.width = currentWidth;

      // Full size comes from this layout pass, before the start size in params takes effect.
      mWidth = right - left;
      mHeight = bottom - top;

      centerInParent();

      // If the layout gave zero width, mWidth stays 0 and the next layout tries the capture again.
      if (mWidth != 0) {
        resize(0);
      }
    }
  }

  /**
   * Compares the current height of bottom_buttons with its natural height from onMeasure; if
   * squeezed below it, the text is wrapped. It returns false in all cases.
   */
  private boolean isFullscreen() {
    View child = getChildAt(0).findViewById(R.id.bottom_buttons);
    if (child != null) {
      int measuredHeight2 = child.getMeasuredHeight();
      if (measuredHeight2 < measuredHeight) {
        wrapText();
      }
    }

    return false;
  }

  
  
  /**
   * Gives the buttons their natural height and gives the body text the rest. For example, inner
   * height 800 minus 40 padding and 20 margins is 740; minus 100 for buttons and 60 for the title
   * leaves 580. The text's parent is then rebuilt as title, scroll view, buttons; any other views
   * in it are dropped.
   */
  private void wrapText() {
    View text1 = findViewById(R.id.stone_title);
    View text2 = findViewById(R.id.stone_text);
    View buttons = findViewById(R.id.bottom_buttons);
    View child = getChildAt(0);

    LinearLayout.LayoutParams paramsText2 = (LinearLayout.LayoutParams) text2.getLayoutParams();
    
    int childHeight = (child.getHeight() - child.getPaddingBottom() - child.getPaddingTop() - paramsText2.bottomMargin - paramsText2.topMargin);
    buttons.getLayoutParams().height = measuredHeight;
    text2.getLayoutParams().height = childHeight - measuredHeight - text1.getHeight();

    ScrollView scroll = new ScrollView(getContext());
    scroll.setLayoutParams(text2.getLayoutParams());

    ViewGroup parent = (ViewGroup) text2.getParent();
    parent.removeAllViews();
    scroll.addView(text2);
    parent.addView(text1);
    parent.addView(scroll);
    parent.addView(buttons);

    invalidate();
  }

  /**
   * Uses the grandparent's size; the top and bottom margins split the leftover height. For
   * example, 1000 minus 600 gives 200 each. params must be a RelativeLayout.LayoutParams for the
   * cast.
   */
  private void centerInParent() {
    View v = (View) getParent().getParent();
    int paddingWidth = (v.getWidth() - mWidth) / 2;
    int paddingHeight = (v.getHeight() - mHeight) / 2;

    RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) params;
    par.topMargin = paddingHeight;
    par.bottomMargin = paddingHeight;

    setLayoutParams(par);
    
    if (cancelView != null) {
      int sizePx = getResources().getDimensionPixelSize(R.dimen.exit_button_size);
      int paddingPx = getResources().getDimensionPixelSize(R.dimen.exit_button_padding);
      RelativeLayout.LayoutParams par2 = new RelativeLayout.LayoutParams(sizePx, sizePx);
      // Puts the button's left edge paddingPx inside the dialog's right edge. The top margin
      // raises it above the dialog top by sizePx minus 2 × paddingPx (48 and 8 give 32 px). The
      // right margin fills the remaining width.
      int leftPadding = mWidth + paddingWidth - paddingPx;
      int rightPadding = (v.getWidth() - (leftPadding + sizePx));
      par2.setMargins(leftPadding, paddingHeight - (sizePx - (paddingPx*2)), rightPadding, 0);
      cancelView.getChildAt(0).setLayoutParams(par2);
      requestLayout();
    }
  }

}
