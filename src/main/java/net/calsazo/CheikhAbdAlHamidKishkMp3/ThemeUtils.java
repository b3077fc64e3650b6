/*
 * Static helpers that read attribute values from Android themes. resolveAttr returns resource ids
 * and resolveTheme layers one theme over another. Every colour lookup goes through getColor, which
 * reads one attribute into a TypedArray and always recycles it. The colour getters return -1, or a
 * fallback the caller chooses, when the attribute is absent. -1 is the same int as opaque white
 * 0xFFFFFFFF, so the return value alone does not show which case occurred.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colours and themes from the current theme's attributes (e.g. the toolbar theme named by
 * R.attr.toolbar_theme).
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The resource an attribute of the context's theme refers to (a style, a colour ...), or 0 when it is not set.
	 */
	public static int resolveAttr(Context context, int attr)
	{
		// A one-element attribute array, so the value sits at index 0.
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		try
		{
			return values.getResourceId(0, 0);
		}
		finally
		{
			// Recycled in finally so the TypedArray is released even if the read throws.
			values.recycle();
		}
	}

	/**
	 * The context's theme with the given theme (an overlay such as the toolbar theme) applied over it.
	 */
	public static Resources.Theme resolveTheme(Context context, int themeResId)
	{
		Resources.Theme theme = context.getResources().newTheme();
		// Copies the context's theme first, so the overlay changes only the attributes it sets and
		// the context's own theme stays untouched.
		theme.setTo(context.getTheme());
		// force true lets the overlay's values replace ones already set.
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/**
	 * The theme's primary colour (android:colorPrimary), or -1 when it has none.
	 */
	public static int getPrimaryColor(Resources.Theme theme)
	{
		return getColor(theme, android.R.attr.colorPrimary, -1);
	}

	/**
	 * The theme's secondary (accent) colour (android:colorAccent), or fallback when it has none.
	 */
	public static int getSecondaryColor(Resources.Theme theme, int fallback)
	{
		return getColor(theme, android.R.attr.colorAccent, fallback);
	}

	/**
	 * The colour an attribute of the context's theme holds, or -1 when it is not set.
	 */
	public static int resolveColor(Context context, int attr)
	{
		return getColor(context.getTheme(), attr, -1);
	}

	/**
	 * The primary colour of the given theme applied over the context's theme.
	 */
	public static int getThemeColor(Context context, int themeResId)
	{
		return getPrimaryColor(resolveTheme(context, themeResId));
	}

	/**
	 * The tint to draw controls with in the given colour: the colour made opaque.
	 */
	public static int getTintColor(int color)
	{
		// Sets the alpha byte to FF and keeps the RGB bits, e.g. the faded 0x333F51B5 becomes
		// 0xFF3F51B5.
		return color | 0xFF000000;
	}

	private static int getColor(Resources.Theme theme, int attr, int fallback)
	{
		TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
		try
		{
			// Returns fallback when the theme does not define the attribute.
			return values.getColor(0, fallback);
		}
		finally
		{
			values.recycle();
		}
	}
}
