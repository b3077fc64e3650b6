package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

/**
 * Stands in for the support library's AppCompatActivity: a framework Activity whose support calls
 * go to the framework action bar, fragment manager and options menu.
 */
public class AppCompatActivity extends Activity
{
	/**
	 * Null when the window has no action bar.
	 */
	public ActionBar getSupportActionBar()
	{
		android.app.ActionBar bar = getActionBar();
		// A new wrapper on each call; the support library keeps returning one action bar object.
		return bar == null ? null : new ActionBar(bar);
	}

	public void setSupportActionBar(Toolbar toolbar)
	{
		setActionBar(toolbar);
	}

	public FragmentManager getSupportFragmentManager()
	{
		return getFragmentManager();
	}

	public void supportInvalidateOptionsMenu()
	{
		invalidateOptionsMenu();
	}

	/**
	 * What subclasses keep across a configuration change.
	 */
	public Object onRetainCustomNonConfigurationInstance()
	{
		return null;
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return onRetainCustomNonConfigurationInstance();
	}
}
