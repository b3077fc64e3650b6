/*
 * An activity that hosts PodcastPreferencesFragment beneath a toolbar-backed action bar whose up
 * button closes the screen. Its static getPlayMode reads the play mode chosen on that screen.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
	protected Toolbar toolbar;

	/**
	 * Returns STREAM when nothing is stored. The key must match the fragment's list preference,
	 * and the stored value must be a PlayMode name, or valueOf throws.
	 */
	public static PlayMode getPlayMode(Context context)
	{
		PlayMode mode = PlayMode.STREAM;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if (pref != null)
		{
			String playModeName = pref.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
			mode = PlayMode.valueOf(playModeName);
		}

		return mode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_preferences_layout);
		// replace, not add, keeps a single fragment in the container.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
				new PodcastPreferencesFragment()).commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.show();
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.b();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The up button just finishes this activity instead of navigating to a parent.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The ad helper is told after the framework's own stop handling has run.
		AdHelper.onActivityStopped(this);
	}
}
