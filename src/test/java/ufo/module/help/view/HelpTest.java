/*
 * These tests start each help activity directly with an Intent that carries an images array and a
 * back drawable, then read the views through Robolectric shadows.
 */
package ufo.module.help.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ufo.module.help.GDHelpActivity;
import ufo.module.help.HelpActivity;
import ufo.module.help.R;

/** The help screens (P1, P2). */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	private static <T extends android.app.Activity> T start(Class<T> screen, int[] images) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		// With null the images extra is left out entirely, which the no-images test relies on.
		// setup() drives the activity through create, start and resume, so its views exist before
		// they are read.
		if (images != null)
			intent.putExtra("images", images);
		intent.putExtra("back", R.drawable.btn_back_sel);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void gdHelpShowsFirstImageAndBackImage() {
		GDHelpActivity help = start(GDHelpActivity.class, new int[]{R.drawable.bg_help, R.drawable.bg_main});
		ImageView image = help.findViewById(R.id.iv_help);
		assertEquals(R.drawable.bg_help, shadowOf(image.getDrawable()).getCreatedFromResId());
		ImageView back = help.findViewById(R.id.back);
		// The back drawable is checked as the view's background, not its image.
		assertEquals(R.drawable.btn_back_sel, shadowOf(back.getBackground()).getCreatedFromResId());
	}

	@Test
	public void gdHelpWithoutImagesShowsNothing() {
		GDHelpActivity help = start(GDHelpActivity.class, null);
		// With no images extra, the help ImageView is left without any drawable.
		assertNull(((ImageView) help.findViewById(R.id.iv_help)).getDrawable());
	}

	@Test
	public void helpPagesImagesWithIndicatorFollowingAndBackCloses() {
		HelpActivity help = start(HelpActivity.class, new int[]{R.drawable.bg_help, R.drawable.bg_main, R.drawable.bg_loading});
		ViewPager pager = help.findViewById(R.id.viewpage);
		ReccBannerIndicator indicator = help.findViewById(R.id.indicator);
		assertEquals(3, pager.getAdapter().getCount());
		// The indicator's count and current fields are read directly, which works because the test
		// shares its package. The count must match the pager's three pages.
		assertEquals(3, indicator.count);
		pager.setCurrentItem(2);
		assertEquals(2, indicator.current);
		// The last child is taken to be page 2's view, relying on the pager adding that page's
		// view last when it moves to item 2.
		ImageView page = (ImageView) pager.getChildAt(pager.getChildCount() - 1);
		assertEquals(R.drawable.bg_loading, shadowOf(page.getDrawable()).getCreatedFromResId());
		help.findViewById(R.id.back).performClick();
		assertTrue(help.isFinishing());
	}
}
