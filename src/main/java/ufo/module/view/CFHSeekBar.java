/*
 * Adds nothing to SeekBar; it gives the layout a class of its own for the horizontal trim.
 */
package ufo.module.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The horizontal trim bar.
 */
public class CFHSeekBar extends SeekBar {
	public CFHSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
