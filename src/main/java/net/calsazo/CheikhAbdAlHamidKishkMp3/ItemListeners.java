/*
 * Groups the two callback interfaces a list row uses to report taps and long-press menus. The
 * holder class has no state and cannot be instantiated.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.view.ContextMenu;

/**
 * The callbacks a list row hands to its screen.
 */
public final class ItemListeners
{
	private ItemListeners()
	{
	}

	/**
	 * Told when a row is tapped.
	 */
	public interface OnItemClickListener
	{
		void onItemClick(int position);
	}

	/**
	 * Fills the context menu of a long-pressed row: entries use the action as group id and the
	 * position as item id.
	 */
	public interface OnItemMenuListener
	{
		void onItemMenu(ContextMenu menu, int position);
	}
}
