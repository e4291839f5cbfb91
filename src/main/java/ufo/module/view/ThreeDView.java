/*
 * setBitmap may be called from any thread: the field is volatile and postInvalidate schedules the
 * draw. onDraw reads the field once and scales the whole bitmap to the view's bounds, drawing
 * nothing until a bitmap is set.
 */
package ufo.module.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the latest video frame, stretched to fill the view.
 */
public class ThreeDView extends View {
	private volatile Bitmap bitmap;
	private final Rect bounds = new Rect();

	public ThreeDView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap b = bitmap;
		if (b != null) {
			bounds.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(b, null, bounds, null);
		}
	}
}
