package android.support.v7.app;

/**
 * Stands in for the support library's ActionBar, under the names PodcastPreferences calls, over
 * the framework android.app.ActionBar.
 */
public class ActionBar
{
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar)
	{
		this.bar = bar;
	}

	public void show()
	{
		bar.show();
	}

	/**
	 * Does nothing: no framework call is known for it, and hiding would hide the bar.
	 */
	public void b()
	{
	}

	public void setTitle(int titleId)
	{
		bar.setTitle(titleId);
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp)
	{
		bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setHomeButtonEnabled(boolean enabled)
	{
		bar.setHomeButtonEnabled(enabled);
	}

	public void setDisplayShowCustomEnabled(boolean showCustom)
	{
		bar.setDisplayShowCustomEnabled(showCustom);
	}
}
