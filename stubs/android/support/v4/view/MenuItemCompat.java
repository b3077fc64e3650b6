package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stands in for the support library's MenuItemCompat: expands (the refresh spinner shows) and
 * collapses the item's action view through the framework MenuItem.
 */
public class MenuItemCompat
{
	public static boolean expandActionView(MenuItem item)
	{
		return item.expandActionView();
	}

	public static boolean collapseActionView(MenuItem item)
	{
		return item.collapseActionView();
	}
}
