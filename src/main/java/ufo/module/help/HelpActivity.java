/*
 * Pages through the intent's image resource ids in a ViewPager, with one stretched ImageView per
 * id and a banner indicator that follows the selected page. readImages must run before
 * buildPageViews, which fills pageViews, and the adapter reads pageViews for both its page count
 * and its pages. The back button finishes the activity.
 */
package ufo.module.help;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ufo.module.help.view.ReccBannerIndicator;

public class HelpActivity extends HelpBaseActivity {
	List<ImageView> pageViews = new ArrayList<ImageView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		readImages();
		buildPageViews();
		setupPager();
		setupBackButton();
	}

	private void setupPager() {
		// When the indicator extra is false, the pager gets no adapter, so no pages show and the
		// indicator is never bound.
		if (getIntent().getBooleanExtra("indicator", true)) {
			ViewPager vp = (ViewPager) findViewById(R.id.viewpage);
			vp.setAdapter(new HelpPagerAdapter());
			final ReccBannerIndicator indicator = (ReccBannerIndicator) findViewById(R.id.indicator);
			indicator.setViewPager(vp);
			vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int page) {
					// Keeps the indicator in step when the user swipes to a new page.
					indicator.setCurrentPage(page);
				}
			});
		}
	}

	private void buildPageViews() {
		if (images != null) {
			for (int img : images) {
				ImageView iv = new ImageView(this);
				iv.setImageResource(img);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				pageViews.add(iv);
			}
		}
	}

	@Override
	protected void onBackClicked() {
		finish();
	}

	/**
	 * Serves the prebuilt views by position. Each page object is its own view, which
	 * isViewFromObject checks by identity.
	 */
	class HelpPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
