package android.support.v4.view;

import android.view.View;

/**
 * Stands in for the support library's ViewCompat under the name the scrim layouts call: c asks
 * the framework View for a redraw on the next animation frame.
 */
public class r
{
	public static void c(View view)
	{
		view.postInvalidateOnAnimation();
	}
}
