/*
 * Draws the dots from count and current only. setViewPager copies the adapter's page count once,
 * so later adapter changes or page swipes need setViewPager or setCurrentPage again.
 */
package ufo.module.help.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one a page of the pager's adapter, with the current page's dot marked.
 */
public class ReccBannerIndicator extends View {
	int count;
	int current;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ReccBannerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewPager(ViewPager pager) {
		count = pager.getAdapter().getCount();
		setCurrentPage(pager.getCurrentItem());
	}

	public void setCurrentPage(int page) {
		current = page;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Dots have radius height/4 and centres 3r apart, centred as a row: with height 40, width
		// 200 and three dots, r is 10 and the centres fall at 70, 100 and 130.
		float r = getHeight() / 4f;
		float x = getWidth() / 2f - (count - 1) * 1.5f * r;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == current ? Color.WHITE : Color.GRAY);
			canvas.drawCircle(x + i * 3 * r, getHeight() / 2f, r, paint);
		}
	}
}
