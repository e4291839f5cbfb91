/*
 * Shows the first image id from the intent's images array in one view, with a back button that
 * closes the screen.
 */
package ufo.module.help;

import android.os.Bundle;
import android.widget.ImageView;

public class GDHelpActivity extends HelpBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_gd);
		readImages();
		showImage();
		setupBackButton();
	}

	private void showImage() {
		// With no images extra, or an empty array, no image is set.
		if (images != null && images.length > 0) {
			ImageView iv = (ImageView) findViewById(R.id.iv_help);
			iv.setImageResource(images[0]);
		}
	}

	@Override
	protected void onBackClicked() {
		finish();
	}
}
