/*
 * An abstract ContentProvider base that holds a transaction flag for each thread separately.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
