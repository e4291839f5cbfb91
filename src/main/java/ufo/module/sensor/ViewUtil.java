/*
 * Two small helpers for views and sounds; setButtonImage only forwards to setImageResource.
 */
package ufo.module.sensor;

import android.media.MediaPlayer;
import android.widget.ImageView;

public class ViewUtil {
	public static void setButtonImage(ImageView view, int imageResId) {
		view.setImageResource(imageResId);
	}

	// Plays the sound from its start, also when it was played before
	public static void playSound(MediaPlayer player) {
		player.seekTo(0);
		player.start();
	}
}
