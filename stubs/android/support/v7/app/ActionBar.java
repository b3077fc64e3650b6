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

	public void a()
	{
		bar.show();
	}

	/**
	 * Does nothing: no framework call is known for it, and hiding would hide the bar.
	 */
	public void b()
	{
	}

	public void a(int titleId)
	{
		bar.setTitle(titleId);
	}

	public void a(boolean showHomeAsUp)
	{
		bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void b(boolean enabled)
	{
		bar.setHomeButtonEnabled(enabled);
	}

	public void c(boolean showCustom)
	{
		bar.setDisplayShowCustomEnabled(showCustom);
	}
}
