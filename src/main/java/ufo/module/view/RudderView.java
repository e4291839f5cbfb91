/*
 * Keeps the knob as a fraction of the radius (knobX, knobY), so its position survives resizing.
 * Touches, setTilt and setRudderType change it and redraw the surface; touches also tell the
 * callback, in pixels. lock stops touches, and the gravity type always ignores them, so it moves
 * only through setTilt. The left stick keeps its vertical position on release unless fixed mode is
 * on.
 */
package ufo.module.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A stick: a base and a knob drawn on a SurfaceView. The knob stays within the base's radius.
 */
public class RudderView extends SurfaceView implements SurfaceHolder.Callback {

	public interface RudderCallback {
		/**
		 * x and y are the knob's offset from the centre, y growing downwards; width is the radius.
		 */
		void onRudderMoved(RudderView rudderView, int x, int y, int width);
	}

	public enum RudderType {
		LEFT_RUDDER, RIGHT_RUDDER, RIGHT_RUDDER_GRAVITY
	}

	RudderType rudderType = RudderType.LEFT_RUDDER;
	RudderCallback callback;
	boolean locked;
	boolean fixedMode;
	// The knob's offset as a fraction of the radius; the left stick starts at the bottom (throttle 0)
	float knobX, knobY = 1;
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RudderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().setFormat(PixelFormat.TRANSPARENT);
		getHolder().addCallback(this);
	}

	public RudderType getRudderType() {
		return rudderType;
	}

	public void setRudderType(RudderType type) {
		rudderType = type;
		// Only the left stick starts at the bottom; the others start centred.
		if (type != RudderType.LEFT_RUDDER)
			knobY = 0;
		redraw();
	}

	public void setRudderCallback(RudderCallback callback) {
		this.callback = callback;
	}

	public void lock() {
		locked = true;
	}

	public void unlock() {
		locked = false;
	}

	// Altitude hold: the throttle springs back to the centre on release
	public void enterFixedMode() {
		fixedMode = true;
	}

	public void exitFixedMode() {
		fixedMode = false;
	}

	// Places the knob for a phone tilt, scaled by width; the caller sets the channels itself
	public void setTilt(int x, int y, int width) {
		knobX = (float) x / width;
		knobY = (float) y / width;
		redraw();
	}

	private int radius() {
		// The radius fits the base inside the smaller side.
		return Math.min(getWidth(), getHeight()) / 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (locked || rudderType == RudderType.RIGHT_RUDDER_GRAVITY)
			return false;
		int r = radius();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
				// Dividing by max(r, distance) keeps the knob inside the base: with r 60, a point
				// 30 px right of centre gives knobX 0.5, and one 90 px above gives knobY -1.
				float scale = Math.max(r, (float) Math.hypot(dx, dy));
				knobX = dx / scale;
				knobY = dy / scale;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				knobX = 0;
				// Outside altitude hold the left stick's throttle stays where it was left.
				if (rudderType != RudderType.LEFT_RUDDER || fixedMode)
					knobY = 0;
				break;
			default:
				// Other actions, such as extra pointers, are consumed with no redraw or callback.
				return true;
		}
		redraw();
		// Pixel offsets are rounded from the fractions, so full deflection reports plus or minus
		// r.
		if (callback != null)
			callback.onRudderMoved(this, Math.round(knobX * r), Math.round(knobY * r), r);
		return true;
	}

	private void redraw() {
		Canvas canvas = getHolder().lockCanvas();
		// lockCanvas gives null before the surface exists or after it is gone; surfaceCreated
		// redraws once it is ready.
		if (canvas == null)
			return;
		float r = radius(), cx = getWidth() / 2f, cy = getHeight() / 2f;
		// The surface format is transparent, so each frame is cleared rather than filled.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		paint.setColor(0x80FFFFFF);
		canvas.drawCircle(cx, cy, r, paint);
		paint.setColor(0xFFFFB300);
		// The knob's radius is a third of the base's.
		canvas.drawCircle(cx + knobX * r, cy + knobY * r, r / 3, paint);
		getHolder().unlockCanvasAndPost(canvas);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		redraw();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		redraw();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
