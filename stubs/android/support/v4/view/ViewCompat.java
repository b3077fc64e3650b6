package android.support.v4.view;

import android.view.View;

/**
 * Stands in for the support library's ViewCompat: asks the framework View for a redraw on the next
 * animation frame.
 */
public class ViewCompat
{
	public static void postInvalidateOnAnimation(View view)
	{
		view.postInvalidateOnAnimation();
	}
}
