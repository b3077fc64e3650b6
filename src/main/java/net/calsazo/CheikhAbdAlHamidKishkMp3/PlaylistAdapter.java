/*
 * Binds the items of a Playlist to row views. Each row shows the item's title, description and
 * relative date, plus a cache-state label when a CacheApi is set, and the row at the playlist's
 * current index gets a faded primary colour. Rows are inflated from rowLayout or reused, and every
 * text view whose text is null or empty is hidden, so the layout closes up around missing fields.
 * Tap and long-press handlers capture the row's position and forward it to the click and menu
 * listeners, either of which may be null. setPlaylist and setCacheApi swap the sources and rebind
 * every row.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a playlist: title, date and description where the item has them, and the item's
 * download or play state from the cache. The current item's row is highlighted. A tap reports the
 * row's position to the click listener; a long press opens a context menu that the menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter
{
	/**
	 * The screen's row tap listener.
	 */
	public interface AdapterClickListener extends ItemListeners.OnItemClickListener
	{
	}

	/**
	 * The screen's row context menu builder.
	 */
	public interface AdapterMenuListener extends ItemListeners.OnItemMenuListener
	{
	}

	private final Context context;
	private final ItemListeners.OnItemClickListener clickListener;
	private final ItemListeners.OnItemMenuListener menuListener;
	private final int rowLayout;
	/**
	 * ARGB colour of the current row, computed once in the constructor.
	 */
	private final int currentRowColor;
	/**
	 * Not final: setPlaylist replaces it, and null makes the adapter empty.
	 */
	private Playlist playlist;
	/**
	 * May be null, in which case no row shows a state label.
	 */
	private CacheApi cacheApi;

	public PlaylistAdapter(Context context, ItemListeners.OnItemClickListener clickListener,
			ItemListeners.OnItemMenuListener menuListener, Playlist playlist, CacheApi cacheApi, int rowLayout)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.cacheApi = cacheApi;
		this.rowLayout = rowLayout;
		// The theme's primary colour, faded so the row's text stays readable.
		int primary = ThemeUtils.resolveColor(context, android.R.attr.colorPrimary);
		// Keeps the RGB bits and replaces the alpha byte with 0x33 (about 20% opacity), e.g.
		// 0xFF3F51B5 becomes 0x333F51B5; when colorPrimary is unset resolveColor gives -1, which
		// becomes 0x33FFFFFF.
		this.currentRowColor = (primary & 0x00FFFFFF) | 0x33000000;
	}

	/**
	 * An adapter without cache states, with the default row layout.
	 */
	public PlaylistAdapter(Context context, ItemListeners.OnItemClickListener clickListener,
			ItemListeners.OnItemMenuListener menuListener, Playlist playlist)
	{
		// With a null cache the status_text view is hidden on every row until setCacheApi supplies
		// one.
		this(context, clickListener, menuListener, playlist, null, R.layout.audio_list_row);
	}

	/**
	 * Shows this list (it may be shared with the player, which moves its current item).
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Every row is rebound because both the size and the current index may differ in the new
		// list.
		notifyDataSetChanged();
	}

	/**
	 * Reads the rows' states from this cache; null shows none.
	 */
	public void setCacheApi(CacheApi cacheApi)
	{
		this.cacheApi = cacheApi;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		// A null playlist gives an empty list rather than an exception.
		return playlist != null ? playlist.size() : 0;
	}

	/**
	 * The AudioItem at this position, or null for a bad position.
	 */
	@Override
	public Object getItem(int position)
	{
		// Guarding here lets getView treat null as nothing to bind.
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return null;
		}
		return playlist.getItem(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Positions double as ids, so an id follows the position, not the item.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		if (row == null)
		{
			// attachToRoot is false because the list attaches the row itself.
			row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
		}
		AudioItem item = (AudioItem) getItem(position);
		if (item == null)
		{
			// An out-of-range position returns the row unbound, so a recycled row keeps whatever
			// it showed before.
			return row;
		}
		setText(row, R.id.title_text, item.title);
		setText(row, R.id.description_text, item.description);
		setText(row, R.id.date_text, formatDate(item.publishedDate));
		// Stays null, which hides the label, when there is no cache, no uri or no known state.
		CharSequence state = null;
		if (cacheApi != null && item.uri != null)
		{
			CacheItem.CacheState cacheState = cacheApi.getStatus(item.uri);
			if (cacheState != null)
			{
				state = cacheState.getLabel(context);
			}
		}
		setText(row, R.id.status_text, state);
		// Reads the playlist's live current index, so a rebind after the player moves highlights
		// the new row.
		boolean current = playlist.getCurrentIndex() == position;
		// Transparent is set explicitly because a recycled row may still carry the highlight.
		row.setBackgroundColor(current ? currentRowColor : Color.TRANSPARENT);
		// Handlers are set again on every bind so a recycled row reports its new position, not the
		// one it was first made for.
		row.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (clickListener != null)
				{
					clickListener.onItemClick(position);
				}
			}
		});
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
			{
				if (menuListener != null)
				{
					menuListener.onItemMenu(menu, position);
				}
			}
		});
		return row;
	}

	/**
	 * A feed date as a relative day ("Yesterday", "3 days ago"), the raw text when it cannot be parsed.
	 */
	private static CharSequence formatDate(String published)
	{
		// A missing date returns null so setText hides the date view.
		if (published == null || published.length() == 0)
		{
			return null;
		}
		Date date = DateParser.parse(published);
		if (date == null)
		{
			// Unparseable text is shown as it stands rather than dropped.
			return published;
		}
		// With a minimum resolution of one day, times within the same day are not shown in minutes
		// or hours.
		return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS);
	}

	/**
	 * Shows the text in the row's view with this id, and hides that view when the text is empty.
	 */
	private static void setText(View row, int id, CharSequence text)
	{
		View view = row.findViewById(id);
		// Rows whose layout lacks this id, or has a view other than a TextView there, are left
		// unchanged.
		if (view instanceof TextView)
		{
			TextView textView = (TextView) view;
			textView.setText(text);
			// Null and empty text both give GONE.
			textView.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}
}
