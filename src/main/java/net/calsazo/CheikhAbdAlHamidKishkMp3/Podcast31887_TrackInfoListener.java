/*
 * A TrackInfoListener for one AudioItem that copies a lookup's result into the owner's trackInfo
 * fields and then opens dialog 2 in place of dialog 3. The title always comes from the captured
 * item. Artist, album and year come from the TrackInfo when there is one. The description and the
 * scroll position are always reset.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

final class Podcast31887_TrackInfoListener implements TrackInfoListener {
    final Podcast31887 owner;
    final AudioItem item;

    Podcast31887_TrackInfoListener(Podcast31887 podcast31887, AudioItem audioItem) {
        owner = podcast31887;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        // Clearing the task and item first marks the lookup as finished on the owner before the
        // dialog opens.
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog: artist, album and year become empty strings,
        // while the title comes from the item.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoDescription = "";
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
