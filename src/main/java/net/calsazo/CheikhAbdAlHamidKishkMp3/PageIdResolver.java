/*
 * Maps a page class to the string resource that holds its title, and reads that title. The
 * resource name is the class's simple name plus a fixed suffix, looked up by name at run time. An
 * unknown page falls back to the app's label.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.content.Context;

/**
 * Finds a page's title string: the page class Xyz has its title in the string resource
 * "Xyz_activity_title".
 */
public final class PageIdResolver
{
	private static final String TITLE_SUFFIX = "_activity_title";

	private PageIdResolver()
	{
	}

	/**
	 * The title string resource of the page the context is, or -1 when it has none.
	 */
	public static int getPageId(Context context)
	{
		return getPageId(context, context.getClass().getName());
	}

	/**
	 * The title string resource of the page with this fully qualified class name, or -1 when it has none.
	 */
	public static int getPageId(Context context, String className)
	{
		// Works for simple and qualified names alike. With no dot, lastIndexOf gives -1 and the
		// whole name is kept, so 'Audio320728' and 'x.y.Audio320728' both give
		// 'Audio320728_activity_title'.
		String name = className.substring(className.lastIndexOf('.') + 1) + TITLE_SUFFIX;
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		// getIdentifier returns 0 when no resource has that name; that 0 is turned into -1 here.
		return id != 0 ? id : -1;
	}

	/**
	 * The page's title, or the app's name when the id is unresolved (-1).
	 */
	public static String getPageName(Context context, int pageId)
	{
		// Any id that is not positive, -1 included, falls back to the application label.
		if (pageId > 0)
		{
			return context.getString(pageId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
