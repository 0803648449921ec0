package com.draviria.remode.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.draviria.R;
import com.draviria.remode.model.OrbitPoint;
import com.draviria.remode.model.PositionComparator;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A dial view that, when touched with the configured number of fingers, opens
 * touch points that the user can select.
 */
public class MultiTouchPanel extends View {

	private final ArrayList<TouchPanelListener> listeners;

	/**
	 * The panel moves IDLE, then PRE_ACTIVE once touchPointCount fingers are down, then
	 * OPEN_TRANSITION while points move out, then ACTIVE. It returns through CLOSE_TRANSITION to
	 * IDLE.
	 */
	private State state;
	/*
	 * Resources
	 */
	private final int centerImageResource, centerRotateImageResource,
			touchPointDrawablesResource, centerImageActiveResource, touchPointSelectedResource;
	private Bitmap centerImage, centerRotateImage, centerImageActive;
	private Bitmap touchPointSelectedBackground;
	private Bitmap[] touchPointDrawables;

	/*
	 * Settings
	 */
	private final PositionComparator positionComparator;
	/** Number of touch points the view accepts. */
	private int touchPointCount;
	/**
	 * Both timeouts are in milliseconds, as they are passed straight to postDelayed. The defaults
	 * apply when the layout does not set the attribute.
	 */
	private final int defaultDeactivationTimeout = 1500, defaultActivationTimeout = 100;
	private int deactivationTimeout, activationTimeout;
	private final boolean hapticFeedback;

	private Vibrator vibrator;
	
	private final int defaultPointLimit = 1;
	private final int defaultPointStep = 1;

	private int centerLeft = 0, centerTop = 0;
	private int centerX, centerY;
	private int rotationAngle, rotationSpeed = 1;

	private final Paint paint;
	private final Matrix matrix;

	private ArrayList<OrbitPoint> touchPoints;
	private SparseArray<OrbitPoint> touchPointMap;

	public MultiTouchPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		state = State.IDLE;
		listeners = new ArrayList<TouchPanelListener>();

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.MultiTouchPanel, 0, 0);

		try {
			// Center image resources
			centerImageResource = a.getResourceId(
					R.styleable.MultiTouchPanel_centerImageResource, -1);
			centerImageActiveResource = a.getResourceId(
					R.styleable.MultiTouchPanel_centerImageResourceActive, -1);
			// Center rotate resource
			centerRotateImageResource = a.getResourceId(
					R.styleable.MultiTouchPanel_centerRotateImageResource, -1);
			// Touch point resources
			touchPointDrawablesResource = a.getResourceId(
					R.styleable.MultiTouchPanel_touchPointDrawables, -1);
			touchPointSelectedResource = a.getResourceId(
					R.styleable.MultiTouchPanel_touchPointSelectedBackground, -1);

			// Settings
			touchPointCount = a.getInt(R.styleable.MultiTouchPanel_touchPointNumber, 0);
			deactivationTimeout = a.getInt(R.styleable.MultiTouchPanel_deactivationTimeout,
					defaultDeactivationTimeout);
			activationTimeout = a.getInt(R.styleable.MultiTouchPanel_activationTimeout,
					defaultActivationTimeout);
			hapticFeedback = a.getBoolean(R.styleable.MultiTouchPanel_hapticFeedback, false);
			int orientation = a.getInt(R.styleable.MultiTouchPanel_orientation, 0);
			positionComparator = new PositionComparator(orientation);

			/*
			 * Load bitmap resources
			 */
			loadBitmaps();
		} finally {
			// Recycled in finally so the TypedArray is returned even if reading or bitmap loading
			// throws.
			a.recycle();
		}

		rotationAngle = 0;
		paint = new Paint();
		matrix = new Matrix();
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Loads all bitmap resources
	 */
	private void loadBitmaps() {
		if (isResourceSet(centerImageResource))
			centerImage = BitmapFactory.decodeResource(getContext().getResources(),
					centerImageResource);

		if (isResourceSet(centerImageActiveResource))
			centerImageActive = BitmapFactory.decodeResource(getContext().getResources(),
					centerImageActiveResource);

		if (isResourceSet(centerRotateImageResource))
			centerRotateImage = BitmapFactory.decodeResource(getContext()
					.getResources(), centerRotateImageResource);
		
		if (isResourceSet(touchPointSelectedResource))
			touchPointSelectedBackground = BitmapFactory.decodeResource(getContext()
					.getResources(), touchPointSelectedResource);

		// Keyed by pointer id, so a repeated id replaces its entry instead of adding one. Created
		// here so it exists even when no drawables are set.
		touchPointMap = new SparseArray<OrbitPoint>(touchPointCount);

		if (isResourceSet(touchPointDrawablesResource)) {
			TypedArray touchDrawables = getResources().obtainTypedArray(
					touchPointDrawablesResource);
			try {
				if (touchDrawables != null && touchDrawables.length() > 0) {
					// Touch ids index this array, so it needs at least touchPointCount entries. It
					// stays null when the array resource is unset or empty.
					touchPointDrawables = new Bitmap[touchDrawables.length()];
					for (int i = 0; i < touchDrawables.length(); i++) {
						touchPointDrawables[i] = BitmapFactory.decodeResource(
								getContext().getResources(),
								touchDrawables.getResourceId(i, -1));
					}
				}
			} finally {
				touchDrawables.recycle();
			}
		}
	}

	/**
	 * Adds specified touch point.
	 * 
	 * @param id
	 *            Touch point id
	 * @param x
	 *            X location
	 * @param y
	 *            Y location
	 */
	private void addTouchPoint(int id, float x, float y) {
		// Fingers beyond touchPointCount are ignored.
		if (touchPointMap.size() < touchPointCount) {
			Point point = new Point((int) x, (int) y);
			Point center = new Point(centerX, centerY);
			OrbitPoint touchPoint = new OrbitPoint(point, id, center);
			touchPointMap.put(id, touchPoint);
		}

		// Activation starts only on the touch that brings the map to exactly touchPointCount, and
		// only from IDLE: more fingers while opening leave the running activation alone.
		if (touchPointMap.size() == touchPointCount && state == State.IDLE) {
			
			rotationSpeed = 1;
			
			state = State.PRE_ACTIVE;
			startActivation();
		}
	}

	/**
	 * Moves touch point to specified location.
	 * 
	 * @param id
	 *            Touch point id
	 * @param x
	 *            new X location
	 * @param y
	 *            new Y location
	 */
	private void moveTouchPoint(int id, float x, float y) {
		OrbitPoint touchPoint = touchPointMap.get(id);
		if (touchPoint != null) {
			touchPoint.setXPos((int) x);
			touchPoint.setYPos((int) y);
		}
	}

	/**
	 * Starts rotating center rotatable image.
	 */
	private void startRotation() {
		// Removing first keeps repeated VISIBLE calls from running two rotation loops, which would
		// double the speed.
		removeCallbacks(rotateRunnable);
		post(rotateRunnable);

		for (TouchPanelListener listener : listeners) {
			listener.onRotationStarted();
		}
	}

	/**
	 * Starts activation of touch points
	 */
	private void startActivation() {
		postDelayed(activateRunnable, activationTimeout);
		for (TouchPanelListener listener : listeners) {
			listener.onActivationStarted();
		}
	}

	/**
	 * Starts deactivation of touch points.
	 */
	private void startDeactivation(boolean immediate) {
		// Make sure any double calls are not made
		removeCallbacks(activateRunnable);
		removeCallbacks(deactivateRunnable);

		for (TouchPanelListener listener : listeners) {
			listener.onClosing();
		}

		// Immediate closing is used when an opening animation is interrupted. Otherwise the points
		// stay open for deactivationTimeout.
		if (immediate)
			post(deactivateRunnable);
		else
			postDelayed(deactivateRunnable, deactivationTimeout);
	}

	/**
	 * Stops all running animations.
	 */
	private void stopAnimations() {
		removeCallbacks(activateRunnable);
		removeCallbacks(deactivateRunnable);
		reInitializePaths();
	}

	/**
	 * Initialize touch points when removing all fingers.
	 */
	private void clearTouchPoints() {
		touchPointMap.clear();
	}

	private void reInitializePaths() {
		if (touchPoints != null)
			for (int i = 0; i < touchPoints.size(); i++)
				touchPoints.get(i).reInitializePath();
	}

	/**
	 * Assigns touch id's according to compare method.
	 * 
	 * @param touchPointArray
	 *            {@link ArrayList} to be used
	 */
	private void assignTouchIds(ArrayList<OrbitPoint> touchPointArray) {
		// A touch id is the point's position after sorting. It indexes touchPointDrawables and is
		// the id reported to listeners.
		int count = touchPointArray.size();
		for (int i = 0; i < count; i++)
			touchPointArray.get(i).setTouchID(i);
	}

	/**
	 * Gets the touch points sorted by the position comparator, with touch ids assigned.
	 */
	private ArrayList<OrbitPoint> getSortedArrayList() {
		ArrayList<OrbitPoint> touchPointArray = new ArrayList<OrbitPoint>(touchPointCount);
		for (int i = 0; i < touchPointMap.size(); i++) {
			int key = touchPointMap.keyAt(i);
			OrbitPoint point = touchPointMap.get(key);
			touchPointArray.add(point);
		}
		// Sorting by the orientation comparator makes ids follow screen position rather than the
		// order fingers landed.
		Collections.sort(touchPointArray, positionComparator);

		// Assign ID's
		assignTouchIds(touchPointArray);

		return touchPointArray;
	}

	/**
	 * Gets the bitmap that was set for specified index.
	 */
	private Bitmap getTouchBitmap(int index) {
		return touchPointDrawables[index];
	}

	/**
	 * Returns whether point is completely opened or not.
	 * 
	 * @return True if point is opened, otherwise false.
	 */
	private boolean isActive() {
		return state == State.ACTIVE;
	}

	/**
	 * Checks whether given touch event is over specified {@link OrbitPoint}.
	 */
	private boolean hitTest(OrbitPoint point, float x, float y) {
		if (point != null) {
			Bitmap touchBitmap = getTouchBitmap(point.getTouchID());
			// The hit box is the drawable's bounds centred on the point, edges included. For
			// example, a 40x40 bitmap at (100,100) hits x and y from 80 to 120.
			int width = touchBitmap.getWidth() / 2;
			int height = touchBitmap.getHeight() / 2;
			return (point.getXPos() - width <= x && point.getXPos() + width >= x)
					&& (point.getYPos() - height <= y && point.getYPos()
							+ height >= y);
		}
		return false;
	}

	private OrbitPoint findTouchPointAt(float x, float y) {
		if (touchPoints != null) {
			for (int i = 0; i < touchPoints.size(); i++) {
				OrbitPoint point = touchPoints.get(i);
				if (hitTest(point, x, y)) {
					return point;
				}
			}
		}
		return null;
	}

	/**
	 * Method that selects touch point at specified location and fires a
	 * {@link TouchPanelListener#onTouchPointSelected(int)} event.
	 * 
	 * @param x
	 *            X-Location of touch
	 * @param y
	 *            Y-Location of touch
	 */
	private synchronized void selectTouchPointAt(float x, float y) {
		OrbitPoint point = findTouchPointAt(x, y);
		if (point != null) {
			point.setSelected(true);
			// The tag holds the pending DeselectRunnable. Cancelling it stops an earlier timer
			// from clearing this new selection early. The highlight lasts 200 ms.
			Runnable currentDeselectRunnable = (Runnable) point.getTag();
			if (currentDeselectRunnable != null)
				removeCallbacks(currentDeselectRunnable);
			DeselectRunnable deselectRunnable = new DeselectRunnable(point);
			postDelayed(deselectRunnable, 200);
			point.setTag(deselectRunnable);
			for (TouchPanelListener listener : listeners) {
				listener.onTouchPointSelected(point.getTouchID());
			}
			
			vibrateIfEnabled();
		}
	}

	/**
	 * returns whether specified resource is set or not, by checking value.
	 * 
	 * @param resource
	 *            Resource to check
	 * @return True if resource is not -1, else false.
	 */
	private boolean isResourceSet(int resource) {
		return resource != -1;
	}

	/**
	 * Adds specified listener to touchpanel.
	 * 
	 * @param listener
	 *            {@link TouchPanelListener} instance to be added.
	 */
	public void addListener(TouchPanelListener listener) {
		// Adding the same listener twice has no effect.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		drawCenter(canvas);

		// touchPoints is only set by activateRunnable, and these three states are entered only
		// after that, so it is non-null here.
		if (state == State.OPEN_TRANSITION || state == State.CLOSE_TRANSITION || state == State.ACTIVE)
			drawTouchPoints(canvas);
	}
	
	private void vibrateIfEnabled() {
		if (hapticFeedback && vibrator != null) {
			vibrator.vibrate(25);
		}
	}

	/**
	 * Draws the center point.
	 * 
	 * @param canvas
	 *            Canvas object to draw the center point
	 */
	private void drawCenter(Canvas canvas) {
		Bitmap bitmapToDraw = state != State.IDLE ? centerImageActive : centerImage;

		// The centre is computed on the first draw because the measured size is still 0 in the
		// constructor. centerRotateImage sizes the area, so it must be set.
		if (centerLeft == 0 && centerTop == 0) {
			centerLeft = getMeasuredWidth() / 2 - centerRotateImage.getWidth() / 2;
			centerTop = getMeasuredHeight() / 2 - centerRotateImage.getHeight() / 2;
			centerX = getMeasuredWidth() / 2;
			centerY = getMeasuredHeight() / 2;
		}

		if (bitmapToDraw != null)
			canvas.drawBitmap(bitmapToDraw, centerLeft, centerTop, paint);

		if (centerRotateImage != null) {
			// Move the bitmap's centre to the origin, rotate, then move it to the view centre, so
			// it spins in place.
			matrix.reset();
			matrix.postTranslate(-centerRotateImage.getWidth() / 2,
					-centerRotateImage.getHeight() / 2);
			matrix.postRotate(rotationAngle);
			matrix.postTranslate(centerX, centerY);

			canvas.drawBitmap(centerRotateImage, matrix, paint);
		}
	}

	/**
	 * Draws all touch points.
	 * 
	 * @param canvas
	 *            Canvas object to draw touch points
	 */
	private void drawTouchPoints(Canvas canvas) {
		
		for (int i = 0; i < touchPoints.size(); i++) {
			OrbitPoint point = touchPoints.get(i);
			if (!point.isVisible())
				continue;
			
			Bitmap touchBitmap = getTouchBitmap(point.getTouchID());
			if (touchBitmap == null)
				continue;
			
			int halfWidth = touchBitmap.getWidth() / 2;
			int halfHeight = touchBitmap.getHeight() / 2;
			
			// A point with its own matrix is drawn rotated by its angle. Otherwise its bitmap is
			// just offset so it is centred on the point.
			Matrix touchMatrix = point.getMatrix();
			if (touchMatrix != null) {
				touchMatrix.reset();
				touchMatrix.postTranslate(-halfWidth, -halfHeight);
				touchMatrix.postRotate(point.getAngle());
				touchMatrix.postTranslate(point.getXPos(), point.getYPos());
				
				// The selected background is drawn first so the icon sits on top of it.
				if (point.isSelected())
					canvas.drawBitmap(touchPointSelectedBackground, touchMatrix, paint);
				
				canvas.drawBitmap(touchBitmap, touchMatrix, paint);
			} else {
				if (point.isSelected())
					canvas.drawBitmap(touchPointSelectedBackground,
							point.getXPos() - halfWidth,
							point.getYPos() - halfHeight, paint);
				
				canvas.drawBitmap(touchBitmap, point.getXPos() - halfWidth,
						point.getYPos() - halfHeight, paint);
			}
		}
	}

	/**
	 * Rotate runnable.
	 */
	private final Runnable rotateRunnable = new Runnable() {
		@Override
		public void run() {
			// At 1 degree per 35 ms tick, a full turn takes 360 x 35 = 12.6 s. The wrap test uses
			// ==, so rotationSpeed must divide 360.
			rotationAngle += rotationSpeed;
			
			if (rotationAngle == 360)
				rotationAngle = 0;
			
			// Reschedules itself; only resetState stops the loop.
			postDelayed(this, 35);
			invalidate();
		}
	};

	/**
	 * Activation runnable.
	 */
	private final Runnable activateRunnable = new Runnable() {
		@Override
		public void run() {
			// The list is rebuilt and re-sorted on every 10 ms tick, so ids follow current
			// positions.
			touchPoints = getSortedArrayList();
			boolean stillMoving = false;
			for (int i = 0; i < touchPoints.size(); i++) {
				OrbitPoint point = touchPoints.get(i);
				// The OR keeps stepping every point until the last one stops moving.
				stillMoving |= point.moveForward();
			}
			
			if (stillMoving) {
				state = State.OPEN_TRANSITION;
				postDelayed(this, 10);
				invalidate();
			} else {

				state = State.ACTIVE;
				
				for (TouchPanelListener listener : listeners) {
					listener.onOpened();
				}
				
				vibrateIfEnabled();
			}
		}
	};

	/**
	 * Deactivation runnable.
	 */
	private final Runnable deactivateRunnable = new Runnable() {
		@Override
		public void run() {
			
			boolean stillMoving = false;
			for (int i = 0; i < touchPoints.size(); i++) {
				OrbitPoint point = touchPoints.get(i);
				// The added rotation grows with index: point 0 adds 0, point 2 adds 400.
				point.addRotating(i * 200);
				boolean res = point.moveBackward();
				stillMoving |= res;
				// Points that have finished retracting are hidden while the others still move.
				if (res == false)
					point.setVisible(false);
			}

			if (stillMoving) {
				state = State.CLOSE_TRANSITION;
				postDelayed(this, 10);
				invalidate();
			} else {

				// The map is cleared only after every point has retracted.
				clearTouchPoints();
				
				rotationSpeed = 1;

				state = State.IDLE;
				invalidate();
				
				for (TouchPanelListener listener : listeners) {
					listener.onClosed();
				}
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// All touches are swallowed while closing. Returning true keeps delivering the rest of the
		// gesture.
		if (state == State.CLOSE_TRANSITION)
			return true;
		
		switch (event.getActionMasked()) {
		// Check if first pointer
		case MotionEvent.ACTION_DOWN:
			// While open, a new finger selects a point instead of adding one. The first pointer of
			// a gesture has id 0.
			if (isActive()) {
				stopAnimations();
				selectTouchPointAt(event.getX(), event.getY());
			} else
				addTouchPoint(0, event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			// Finger positions are tracked only before opening; after that OrbitPoint moves the
			// points.
			if (state == State.PRE_ACTIVE || state == State.IDLE) {
				int pointerCount = event.getPointerCount();
				for (int index = 0; index < pointerCount; index++)
					moveTouchPoint(event.getPointerId(index), event.getX(index),
							event.getY(index));
			}

			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			int downIndex = event.getActionIndex();
			int downID = event.getPointerId(downIndex);
			if (!isActive())
				addTouchPoint(downID, event.getX(downIndex), event.getY(downIndex));
			else {
				stopAnimations();
				selectTouchPointAt(event.getX(downIndex), event.getY(downIndex));
			}

			break;
		case MotionEvent.ACTION_UP:
			// Last finger lifted. ACTIVE closes after the timeout, OPEN_TRANSITION closes at once,
			// and PRE_ACTIVE cancels activation. In PRE_ACTIVE onClosed fires without onClosing.
			if (state == State.ACTIVE) {
				int pointerIndex = event.getActionIndex();
				
				OrbitPoint point = findTouchPointAt(event.getX(pointerIndex), event.getY(pointerIndex));
				if (point != null) {
					point.setSelected(false);
					Runnable selectRemoveRunnable = (Runnable) point.getTag();
					if (selectRemoveRunnable != null)
						removeCallbacks(selectRemoveRunnable);
				}
				
				
				reInitializePaths();
				startDeactivation(false);
			} else if (state == State.OPEN_TRANSITION) {
				// Handle post activation events
				reInitializePaths();
				startDeactivation(true);
			} else if (state == State.PRE_ACTIVE) {
				// Pointer is up not all pointers active so stop animations
				removeCallbacks(activateRunnable);
				removeCallbacks(deactivateRunnable);
				clearTouchPoints();

				state = State.IDLE;
				
				for (TouchPanelListener listener : listeners) {
					listener.onClosed();
				}
				
			} else {
				clearTouchPoints();
			}

			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one finger only clears its highlight; the panel stays open until the last
			// finger lifts.
			if (state == State.ACTIVE) {
				int pointerIndex = event.getActionIndex();
				OrbitPoint point = findTouchPointAt(event.getX(pointerIndex), event.getY(pointerIndex));
				if (point != null) {
					point.setSelected(false);
					Runnable selectRemoveRunnable = (Runnable) point.getTag();
					if (selectRemoveRunnable != null)
						removeCallbacks(selectRemoveRunnable);
				}
			}

			break;
		}

		return true;
	}

	/**
	 * Makes sure rotate of image occurs only when view is visible.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);

		switch (visibility) {
		case View.VISIBLE:
			startRotation();
			break;
		// View disappeared remove rotate and reset state
		case View.GONE:
		case View.INVISIBLE:
			resetState();
			break;
		}
	}

	/**
	 * Resets MultiTouchPanel state to initial state.
	 */
	private void resetState() {
		// Stops the rotation loop as well as the open and close loops.
		removeCallbacks(rotateRunnable);
		removeCallbacks(activateRunnable);
		removeCallbacks(deactivateRunnable);

		rotationAngle = 0;
		clearTouchPoints();
		rotationSpeed = 1;

		state = State.IDLE;

		for (TouchPanelListener listener : listeners) {
			listener.onReset();
		}
	}

	/**
	 * State enum representing the current state of {@link MultiTouchPanel}.
	 */
	private enum State {
		/**
		 * Declaration order follows the order the panel passes through the states.
		 */
		IDLE, PRE_ACTIVE, OPEN_TRANSITION, CLOSE_TRANSITION, ACTIVE
	}

	/**
	 * Clears the selection and tag once. The nulled field makes a second run do nothing.
	 */
	private class DeselectRunnable implements Runnable {
		private OrbitPoint touchPoint;
		
		public DeselectRunnable(OrbitPoint touchPoint) {
			this.touchPoint = touchPoint;
		}

		@Override
		public void run() {
			if (touchPoint != null) {
				touchPoint.setSelected(false);
				touchPoint.setTag(null);
				touchPoint = null;
			}
		}
	}
}
