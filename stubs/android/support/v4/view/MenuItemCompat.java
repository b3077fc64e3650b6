package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stands in for the support library's MenuItemCompat: b expands the item's action view (the
 * refresh spinner shows), a collapses it, through the framework MenuItem.
 */
public class MenuItemCompat
{
	public static boolean b(MenuItem item)
	{
		return item.expandActionView();
	}

	public static boolean a(MenuItem item)
	{
		return item.collapseActionView();
	}
}
