/*
 * Keeps one Matrix that maps the bitmap onto the view: the first layout centres it, drawing
 * applies it and touch events adjust it. Each event is reduced to the centroid of its pointers
 * and, with two or more, the distance and angle between the first two. A move applies the change
 * from the previous event's values, kept in the last fields. Every event, not only a move,
 * replaces those values, so a finger landing or leaving sets a new baseline without making the
 * picture jump.
 */
package imageGestures.gestures;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

/** Draws a face's cut-out, first centred; one finger drags it, two fingers pinch to scale it and
 * twist to turn it about the point between them.
 * */
public class SandboxView extends View {

	private final Bitmap bitmap;
	private final Matrix matrix = new Matrix();
	/**
	 * Values from the previous event; lastDistance is 0 when that event had fewer than two
	 * pointers still down.
	 */
	private float lastX, lastY, lastDistance, lastAngle;

	public SandboxView(Context context, Bitmap bitmap) {
		super(context);
		this.bitmap = bitmap;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only the first sizing, from 0x0, centres the bitmap, so later size changes keep the
		// user's placement: a 100x80 bitmap in a 360x640 view is moved by (130, 280).
		if (oldw == 0 && oldh == 0) {
			matrix.setTranslate((w - bitmap.getWidth()) / 2f, (h - bitmap.getHeight()) / 2f);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(bitmap, matrix, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The pointer that goes up is still in its event; the gesture goes on with the others.
		int leaving = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		float x = 0, y = 0, count = 0;
		float[] first = null, second = null;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i == leaving) {
				continue;
			}
			x += event.getX(i);
			y += event.getY(i);
			count++;
			// The first two remaining pointers in index order give distance and angle; any further
			// pointer only counts in the centroid.
			if (first == null) {
				first = new float[] { event.getX(i), event.getY(i) };
			} else if (second == null) {
				second = new float[] { event.getX(i), event.getY(i) };
			}
		}
		x /= count;
		y /= count;
		float distance = 0, angle = 0;
		if (second != null) {
			distance = (float) Math.hypot(second[0] - first[0], second[1] - first[1]);
			angle = (float) Math.toDegrees(Math.atan2(second[1] - first[1], second[0] - first[0]));
		}
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// Translation follows the centroid; scale and rotation are then applied about the new
			// centroid, so fingers going from 40 to 60 apart scale by 1.5 with that point fixed.
			matrix.postTranslate(x - lastX, y - lastY);
			// A previous distance of 0 means the last event had one pointer, so there is no ratio
			// or angle change to apply and no division by zero.
			if (second != null && lastDistance > 0) {
				matrix.postScale(distance / lastDistance, distance / lastDistance, x, y);
				matrix.postRotate(angle - lastAngle, x, y);
			}
			invalidate();
		}
		lastX = x;
		lastY = y;
		lastDistance = distance;
		lastAngle = angle;
		// Returning true claims the down event, which is what makes the view receive the rest of
		// the gesture.
		return true;
	}
}
