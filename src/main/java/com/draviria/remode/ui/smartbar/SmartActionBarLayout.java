/*
 * Slides its first child in from the left and back out by moving that child's left margin between
 * minus its measured width (closed) and zero (open), driven by drags or by open and close calls.
 * Its own width follows targetWidth: a closeTouchArea strip while closed, or the child's width
 * plus openTouchArea while opening or open. Releasing a drag snaps to the nearer end through
 * SlideAnimation. onAnimationEnd sets the resting state, narrows the strip after a close and calls
 * any listener given to close. While moving, the child is drawn from a bitmap snapshot with its
 * own children gone.
 */
package com.draviria.remode.ui.smartbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.draviria.R;
import com.draviria.remode.util.AppUtils;
import com.draviria.remode.util.ImageLoader;

import java.util.concurrent.atomic.AtomicBoolean;

public class SmartActionBarLayout extends RelativeLayout implements Animation.AnimationListener {

	private int targetWidth;
	private int touchStartX;

	public enum State {

		STATE_CLOSED,

		STATE_OPEN_TRANSITION,

		STATE_CLOSE_TRANSITION,

		STATE_OPEN
	}

	/**
	 * Set on the first measure, when the slide animation is built and the child is parked closed.
	 */
	private boolean initialized;

	private State state = State.STATE_CLOSED;

	private SlideAnimation slideAnimation;

	/**
	 * Direction of the last requested slide; state follows touch steps and only gets a resting
	 * value when an animation ends.
	 */
	private boolean isOpen;

	private View firstChildView;

	/**
	 * Pairs each snapshot with exactly one release, so repeated captures during one slide do
	 * nothing.
	 */
	private final AtomicBoolean snapshotting = new AtomicBoolean();

	private Animation.AnimationListener endListener;

	private int openTouchArea;
	private int closeTouchArea;

	public SmartActionBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SmartActionBarLayout, 0, 0);
		if (a != null) {
		    try {
		    	// getDimension takes its default in pixels, so without the attributes the strips
		    	// are 20 and 50 pixels wide.
		    	openTouchArea = (int) a.getDimension(R.styleable.SmartActionBarLayout_openTouchArea, 20);
		    	closeTouchArea = (int) a.getDimension(R.styleable.SmartActionBarLayout_closeTouchArea, 50);
		    	
		    } finally {
		        a.recycle();
		    }
		}
	}
	
	private static class SlideAnimation extends Animation {

		private View view;
		private float targetMargin;

		public SlideAnimation(View view) {
			this.view = view;
		}

		private void setTargetMargin(float margin) {
			this.targetMargin = margin;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			LayoutParams params = (LayoutParams) view.getLayoutParams();
			// Each frame moves the margin by the fraction interpolatedTime of the distance still
			// left, not of the starting distance: from -200 toward 0 at time 0.25 the margin
			// becomes -150, and at time 1 it lands exactly on the target.
			params.leftMargin = (int) ((targetMargin - params.leftMargin) * interpolatedTime) + params.leftMargin;
			view.setLayoutParams(params);
		}
	}

	private int measureWidth(int widthMeasureSpec) {
		return resolveWidth(widthMeasureSpec, targetWidth);
	}

	private int resolveWidth(int measureSpec, int desiredWidth) {
		int result = 0;
		final int specMode = MeasureSpec.getMode(measureSpec);
		final int specWidth = MeasureSpec.getSize(measureSpec);
		switch (specMode) {
		case MeasureSpec.EXACTLY:
			result = specWidth;
			break;
		case MeasureSpec.AT_MOST:
			result = Math.min(desiredWidth, specWidth);
			break;
		case MeasureSpec.UNSPECIFIED:
		default:
			result = desiredWidth;
		}
		return result;
	}

	private void setChildrenVisibility(ViewGroup group, int visibility) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			child.setVisibility(visibility);
		}
	}

	public void open() {
		if (!isOpen) {
			captureChildBackground();
			expandWidth();
			animateTo(true);
		}
	}

	public void close(Animation.AnimationListener listener) {
		if (isOpen) {
			endListener = listener;
			captureChildBackground();
			animateTo(false);
		}
	}

	private void animateTo(boolean open) {
		clearAnimation();
		isOpen = open;
		float target;
		if (open) {
			target = getOpenMarginLeft();
		} else {
			target = getCloseMarginLeft();
		}
		// Before the first measure there is no animation, so only isOpen changes and no end
		// callback runs.
		if (slideAnimation != null) {
			slideAnimation.setTargetMargin(target);
			startAnimation(slideAnimation);
		}
	}

	private void initSlideAnimation() {
		// Initial setup with widget size and position
		if (!initialized) {
			targetWidth = closeTouchArea;

			View view = getFirstChild();

			slideAnimation = new SlideAnimation(view);
			slideAnimation.setDuration(300);
			slideAnimation.setAnimationListener(this);

			LayoutParams params = (LayoutParams) view.getLayoutParams();

			// Parks the child fully hidden; its measured width was already set by the
			// super.onMeasure call in onMeasure.
			params.leftMargin = getCloseMarginLeft();
			view.setLayoutParams(params);

			initialized = true;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		initSlideAnimation();

		// The width comes from targetWidth rather than from the children, so the view covers only
		// the touch strip or the open panel.
		setMeasuredDimension(measureWidth(widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}
	

	// Replaces the child's content with a snapshot bitmap while it is being moved
	@SuppressWarnings("deprecation")
	private void captureChildBackground() {
		// The first child must be a ViewGroup; if no snapshot is produced, the flag is reset so
		// the next capture can try again.
		if (!snapshotting.getAndSet(true)) {
			if (firstChildView == null) {
				firstChildView = getFirstChild();
			}
			Bitmap bitmap = ImageLoader.captureView(firstChildView);
			if (bitmap != null) {
				if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
					firstChildView.setBackground(new BitmapDrawable(getResources(), bitmap));
				} else {
					firstChildView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
				}
				setChildrenVisibility((ViewGroup) firstChildView, View.GONE);
			} else {
				snapshotting.set(false);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void releaseChildBackground() {
		if (snapshotting.getAndSet(false)) {
			if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
				firstChildView.setBackground(null);
			} else {
				firstChildView.setBackgroundDrawable(null);
			}
			setChildrenVisibility((ViewGroup) firstChildView, View.VISIBLE);
		}
	}

	private void expandWidth() {
		// For example, a 300-pixel child with a 20-pixel open strip makes the view 320 wide.
		targetWidth = getFirstChild().getMeasuredWidth() + openTouchArea;
		invalidate();
	}

	private void collapseWidth() {
		targetWidth = closeTouchArea;
		invalidate();
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (isOpen) {
			state = State.STATE_OPEN;
		} else {
			state = State.STATE_CLOSED;
			// Returns to the narrow strip only once the child has slid fully out.
			collapseWidth();
		}
		releaseChildBackground();
		if (endListener != null) {
			endListener.onAnimationEnd(animation);
			// The listener fires once; a later close must pass it again.
			endListener = null;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean rv = false;
		int eventX = (int) e.getRawX();

		if (isEnabled()) {
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:

				// Only a resting panel starts a drag; a touch during a running slide is not
				// handled.
				if (State.STATE_CLOSED.equals(state) || State.STATE_OPEN.equals(state)) {
					if (getFirstChild() != null) {
						touchStartX = eventX;
						captureChildBackground();
					}
					if (State.STATE_CLOSED.equals(state)) {
						state = State.STATE_OPEN_TRANSITION;
						expandWidth();
					} else if (State.STATE_OPEN.equals(state)) {
						state = State.STATE_CLOSE_TRANSITION;
					}
					rv = true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (State.STATE_OPEN_TRANSITION.equals(state) || State.STATE_CLOSE_TRANSITION.equals(state)) {
					boolean open = false;
					// Snaps open if at least half the child shows: with width 300, a margin of
					// -140 opens and -160 closes.
					if (((LayoutParams) getFirstChild().getLayoutParams()).leftMargin >= (-getChildAt(0).getMeasuredWidth() / 2)) {
						open = true;
					}
					animateTo(open);
					rv = true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (State.STATE_OPEN_TRANSITION.equals(state) || State.STATE_CLOSE_TRANSITION.equals(state)) {
					View view = getFirstChild();
					if (view != null) {
						LayoutParams params = (LayoutParams) view.getLayoutParams();
						if (State.STATE_OPEN_TRANSITION.equals(state)) {
							// Drag distance is added to the closed margin and clamped to the
							// closed-to-open range: width 300 and a drag of +120 give -180.
							params.leftMargin = Math.max(Math.min(eventX - touchStartX + getCloseMarginLeft(), getOpenMarginLeft()),
									getCloseMarginLeft());
						} else if (State.STATE_CLOSE_TRANSITION.equals(state)) {
							// From open, the drag distance itself is the margin, clamped the same
							// way: a drag of -100 gives -100.
							params.leftMargin = Math.min(Math.max(eventX - touchStartX, getCloseMarginLeft()), getOpenMarginLeft());
						}
						view.setLayoutParams(params);
						invalidate();
					}
				}
				rv = true;
				break;
			default:
				break;
			}
		}
		return rv;
	}

	private View getFirstChild() {
		if (firstChildView == null) {
			firstChildView = getChildAt(0);
		}
		return firstChildView;
	}
	
	
	private int getOpenMarginLeft() {
		return 0;
	}
	

	private int getCloseMarginLeft() {
		return -getFirstChild().getMeasuredWidth();
	}
}
