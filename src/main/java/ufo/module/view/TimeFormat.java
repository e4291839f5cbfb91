/*
 * Minutes are not wrapped into hours, so 3600 gives "60:00".
 */
package ufo.module.view;

import java.util.Locale;

public class TimeFormat {
	// 75 gives "01:15"
	public static String format(int seconds) {
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
