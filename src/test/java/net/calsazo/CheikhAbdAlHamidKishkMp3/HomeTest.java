/*
 * Checks that the home list has three rows, that row 1 is labelled with the Podcast31886 page
 * title, and that tapping row 1 starts the Podcast31886 activity.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
	@Test
	public void listsThePagesAndOpensTheOneTapped()
	{
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		ListView list = home.getListView();

		assertEquals(3, list.getAdapter().getCount());
		assertEquals(home.getString(R.string.Podcast31886_activity_title), list.getAdapter().getItem(1));

		// The tap goes through the list's item-click listener; the intent it starts is read back
		// from the activity's shadow, not launched.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31886",
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
