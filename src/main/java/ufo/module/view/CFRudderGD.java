/*
 * A RudderView with only the constructor that a layout inflater calls; all stick behaviour is
 * inherited.
 */
package ufo.module.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The stick that the flight screen's layout names.
 */
public class CFRudderGD extends RudderView {
	public CFRudderGD(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
