/*
 * A Runnable that ends a failed track-info lookup: it removes dialog 3 from the owner and shows
 * the unable_to_get_track_info message in a long toast.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.widget.Toast;

final class Podcast31887_TrackInfoError implements Runnable {
    final Podcast31887 owner;

    Podcast31887_TrackInfoError(Podcast31887 podcast31887) {
        owner = podcast31887;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is closed and a long toast is shown instead of track details.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
