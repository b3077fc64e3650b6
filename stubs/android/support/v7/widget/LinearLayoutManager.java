package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

/**
 * Stands in for the support library's LinearLayoutManager: reads and sets the scroll position of
 * the ListView (RecyclerView) it is set on.
 */
public class LinearLayoutManager
{
	ListView listView;

	public LinearLayoutManager(Context context)
	{
	}

	/**
	 * Position of the first row shown whole, or NO_POSITION.
	 */
	public int findFirstCompletelyVisibleItemPosition()
	{
		if (listView != null)
		{
			for (int i = 0; i < listView.getChildCount(); i++)
			{
				View child = listView.getChildAt(i);
				if (child.getTop() >= 0 && child.getBottom() <= listView.getHeight())
				{
					return listView.getFirstVisiblePosition() + i;
				}
			}
		}
		return RecyclerView.NO_POSITION;
	}

	public void scrollToPosition(int position)
	{
		if (listView != null)
		{
			listView.setSelection(position);
		}
	}
}
