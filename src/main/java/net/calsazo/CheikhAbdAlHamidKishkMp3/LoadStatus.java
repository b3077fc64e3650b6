/*
 * Lists the stages and outcomes of loading, expanding and saving a playlist: an in-progress value
 * for each operation, followed by its end states.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

/**
 * Status of a playlist manager's load, expand or save. The managers store its name() in their
 * preferences (key STATUS) and send it in their broadcasts; readers turn it back with valueOf.
 */
public enum LoadStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
