package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Stands in for the support library's RecyclerView: a framework ListView, whose adapter is a
 * BaseAdapter and whose scrolling a LinearLayoutManager drives.
 */
public class RecyclerView extends ListView
{
	public static final int NO_POSITION = -1;

	public RecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * A size hint only; a ListView needs none.
	 */
	public void setHasFixedSize(boolean hasFixedSize)
	{
	}

	public void setLayoutManager(LinearLayoutManager layoutManager)
	{
		// Unlike the support library, no exception when the manager is already set on another
		// view.
		layoutManager.listView = this;
	}

	@Override
	public Adapter getAdapter()
	{
		return (Adapter) super.getAdapter();
	}

	/**
	 * Row adapter: a framework BaseAdapter (notifyDataSetChanged redraws the list).
	 */
	public abstract static class Adapter extends BaseAdapter
	{
	}
}
