/*
 * Base for help screens. It reads the images id array and the back image from the intent, and
 * routes back-button taps to the subclass's onBackClicked.
 */
package ufo.module.help;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

public abstract class HelpBaseActivity extends AppCompatActivity {
	int[] images;

	protected void readImages() {
		images = getIntent().getIntArrayExtra("images");
	}

	protected void setupBackButton() {
		// Defaults to 0 when the back extra is absent, and a resource of 0 gives the button no
		// background.
		int backImage = getIntent().getIntExtra("back", 0);
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setBackgroundResource(backImage);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackClicked();
			}
		});
	}

	protected abstract void onBackClicked();
}
