package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.app.ListActivity;

/**
 * The app's home: lists the pages and opens the one tapped.
 */
public class Home extends ListActivity
{
}
