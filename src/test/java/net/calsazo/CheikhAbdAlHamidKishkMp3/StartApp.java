/*
 * Launches the app's launcher activity under Robolectric with native graphics, draws each screen
 * to a 480 by 800 PNG and prints its visible texts. It can then follow a chain of taps given in
 * the tap system property. start wraps the whole run in the feed server's start and stop, so the
 * server stops even when a tap throws. run keeps the current activity, and each tap moves it to
 * the activity that the click started.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the app the way Android does, through the package's
 * launch intent, draws its window to target/start.png and prints the texts it shows. With
 * -Dtap=N[,M...] it then taps entry N of the home, row M of the page that opens, and so on, and
 * does the same for each screen that opens (target/start-tap1.png, start-tap2.png ...).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		AppHost host = new AppHost();
		// The podcasts' feeds come from the stand-in feed server, on the port the track arrays name.
		AppHost.startFeedServer(8765);
		try
		{
			run(host);
		}
		finally
		{
			AppHost.stopFeedServer();
		}
	}

	private static void run(AppHost host) throws Exception
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity current = open(launch);
		show(current, "target/start.png");

		String tap = System.getProperty("tap");
		if (tap != null)
		{
			String[] positions = tap.split(",");
			for (int i = 0; i < positions.length; i++)
			{
				int position = Integer.parseInt(positions[i]);
				ListView list = findList(current.getWindow().getDecorView());
				// getChildAt counts the rows laid out now, not adapter positions, so N is the Nth
				// row drawn. Past the last row it gives null, and the click on the next line
				// throws.
				View row = list.getChildAt(position);
				// Rows that take their own taps (the pages' lists) get a click; the home's rows an item click.
				if (!row.performClick())
				{
					// The position is passed as the row id too.
					list.performItemClick(row, position, position);
				}
				host.run(() -> false, 1000);
				// getNextStartedActivity gives the intent the tap started; when the tap opened
				// nothing it is null and open fails on it.
				current = open(shadowOf(current).getNextStartedActivity());
				host.run(() -> false, 3000);
				show(current, "target/start-tap" + (i + 1) + ".png");
			}
		}
	}

	private static Activity open(Intent intent) throws Exception
	{
		// setup() takes the activity named by the intent's component through create, start, resume
		// and visible; the intent must name a component.
		return Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	private static ListView findList(View view)
	{
		// Depth first, children in order, so the first ListView met is the one tapped; null when
		// the tree has none.
		if (view instanceof ListView)
		{
			return (ListView) view;
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null)
				{
					return list;
				}
			}
		}
		return null;
	}

	private static void show(Activity activity, String file) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		// A fixed 480 by 800 layout pass, so that the drawn tree fills the bitmap of the same
		// size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ") ==");
		printTexts(root);
	}

	private static void printTexts(View view)
	{
		// Only shown, nonempty texts are printed, including those of TextView subclasses such as
		// buttons.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
		{
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
