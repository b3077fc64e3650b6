/*
 * Common base for the app's pages. onCreate sets the layout through the subclass, then shows the
 * action bar with Up enabled from isParentReachable, or hides it. It also posts onDelayedAdLoad to
 * the main thread AD_LOAD_DELAY_MILLIS later, and onDestroy cancels that post so a destroyed page
 * is not told to load. onPostCreate always reports both toolbar colours as unknown. Up is handled
 * by findParent, which walks getParentClassNamesArray in order and picks the first name the
 * package manager knows as an activity of this app. That parent is then started with clear-top and
 * single-top, and the current page finishes.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's pages: sets up the content and the action bar (title, Up to the parent page),
 * tells the page when to load its ad, and hands it the toolbar colours.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/** Time after onCreate at which the page is told to load its ad. */
	static final long AD_LOAD_DELAY_MILLIS = 500L;

	/**
	 * Main-looper handler. The same delayedAdLoad instance is posted in onCreate and removed in
	 * onDestroy, which is why the Runnable is kept in a field.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable delayedAdLoad = new Runnable()
	{
		@Override
		public void run()
		{
			onDelayedAdLoad();
		}
	};

	/**
	 * Tells whether a page may navigate Up to its parent pages.
	 */
	public static class ParentChecker
	{
		/**
		 * True when the navigation style named by key shows Up ("material" does) and one of the page's
		 * parent classes is an activity of this app.
		 */
		public boolean isReachable(Activity activity, String key)
		{
			// Any other key, or a page outside this base class, returns false before the package
			// manager is asked.
			if (!"material".equals(key) || !(activity instanceof AndromoActivity))
			{
				return false;
			}
			return findParent((AndromoActivity) activity) != null;
		}
	}

	/** Sets the page's layout; called first thing in onCreate. */
	protected abstract void setContentView();

	/**
	 * The colours of the toolbar (its background, and the text drawn on it), each -1 when unknown;
	 * called once the page's views are set up.
	 */
	protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Whether the page shows Up to a parent page. */
	protected abstract boolean isParentReachable();

	/** Whether the page shows one item of a list. */
	protected abstract boolean isDetailActivity();

	/** Whether the page has a toolbar (the window's action bar). */
	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	/** The fully qualified class names of the pages Up may lead to, first choice first. */
	public abstract String[] getParentClassNamesArray();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		// Framework action bar. When it is null, both the Up switch and the hide are skipped.
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			if (isToolbarEnabled())
			{
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
			else
			{
				actionBar.hide();
			}
		}
		// Posted after setContentView, so an override of onDelayedAdLoad finds the page's views in
		// place.
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// No palette is taken from a toolbar image: the pages fall back on their toolbar theme.
		onToolbarSwatchReady(-1, -1);
	}

	@Override
	protected void onDestroy()
	{
		// Removes the ad load that is still pending when the page is destroyed within the delay.
		// Without this, onDelayedAdLoad would run on a dead page.
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/**
	 * Time to load the page's banner; pages that override it call super.
	 */
	public void onDelayedAdLoad()
	{
	}

	/**
	 * Shows this title in the toolbar.
	 */
	public void setToolbarTitle(int titleResId)
	{
		setTitle(titleResId);
	}

	/**
	 * Completes the options menu after the page inflated its own items; true shows the menu.
	 *
	 * @param pageMenu true on the podcast pages, false on the audio page (no items of the base depend on it)
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean pageMenu)
	{
		// Returns the platform's result. The items the page inflated stay, and inflater and
		// pageMenu are not read here.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the home (Up) item is handled, and only on a page that declares a reachable parent.
		// Every other item, and a parent that cannot be found, falls through to super.
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			ComponentName parent = findParent(this);
			if (parent != null)
			{
				Intent intent = new Intent().setComponent(parent);
				// CLEAR_TOP with SINGLE_TOP brings a running parent back to the front instead of
				// stacking a new one above this page. finish then drops the current page.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The first of the page's parent classes that is an activity of this app, or null.
	 */
	static ComponentName findParent(AndromoActivity activity)
	{
		String[] names = activity.getParentClassNamesArray();
		// A page without a parent list has no Up target.
		if (names == null)
		{
			return null;
		}
		PackageManager packageManager = activity.getPackageManager();
		for (String name : names)
		{
			ComponentName component = new ComponentName(activity, name);
			try
			{
				// Used only as an existence test: NameNotFoundException means the class is not a
				// declared activity of this package. Example: for names {a.B, a.C} where only a.C
				// is declared, the loop returns a.C's component.
				packageManager.getActivityInfo(component, 0);
				return component;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// not an activity of this app: try the next
			}
		}
		return null;
	}
}
