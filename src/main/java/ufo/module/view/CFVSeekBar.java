/*
 * Runs SeekBar's own layout, drawing and progress on swapped axes: measuring and sizing pass
 * height as width, drawing rotates the canvas, and touches set progress from the y position.
 */
package ufo.module.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * The vertical trim bar: a SeekBar drawn and touched bottom to top.
 */
public class CFVSeekBar extends SeekBar {
	public CFVSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The parent measured a horizontal bar, so its result is swapped back into a tall one.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Rotating by -90 degrees and shifting by the height puts the horizontal bar's start at
		// the bottom.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
			// The top gives max and the bottom 0: with max 100 and height 200, a touch at y 50
			// sets 75.
			setProgress(getMax() - Math.round(getMax() * event.getY() / getHeight()));
			// Moves the thumb to the new progress.
			onSizeChanged(getWidth(), getHeight(), 0, 0);
		}
		return true;
	}
}
