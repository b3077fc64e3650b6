/*
 * Shows the app's pages as a list of their titles and starts the page that is tapped. PAGES sets
 * both the row order and the class started on a click, so row i always opens PAGES[i].
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's home and launcher: lists the pages by their titles and opens the one tapped. It is the
 * parent the pages name in R.array.activity_000_classes, so their Up comes back here.
 */
public class Home extends ListActivity
{
	/**
	 * Simple class names in this package. Each one is the key for its title string and, prefixed
	 * with the package name, the class to start.
	 */
	private static final String[] PAGES = { "Audio320728", "Podcast31886", "Podcast31887" };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String[] titles = new String[PAGES.length];
		for (int i = 0; i < PAGES.length; i++)
		{
			// For example, 'Audio320728' looks up 'Audio320728_activity_title'; a page without
			// that string shows the app's label.
			titles[i] = PageIdResolver.getPageName(this, PageIdResolver.getPageId(this, PAGES[i]));
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		// The class name is built from the package name, so every entry of PAGES has to be a class
		// in this same package.
		startActivity(new Intent().setClassName(this, getPackageName() + "." + PAGES[position]));
	}
}
