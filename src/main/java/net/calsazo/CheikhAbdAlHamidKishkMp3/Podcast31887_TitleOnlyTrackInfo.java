/*
 * A Runnable that shows track details for one item from its title alone. It clears the owner's
 * pending lookup and scroll position, blanks the artist, album, year and description fields, sets
 * the showing flag, and swaps dialog 3 for dialog 2 on the owner.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

final class Podcast31887_TitleOnlyTrackInfo implements Runnable {
    final Podcast31887 owner;
    final AudioItem item;

    Podcast31887_TitleOnlyTrackInfo(Podcast31887 podcast31887, AudioItem audioItem) {
        owner = podcast31887;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same flow as the track-info listener, but without any metadata: only the title
        // comes from the item.
        owner.removeDialog(3);
        // Clearing the task and the item drops the owner's references to the lookup that is now
        // over.
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoDescription = "";
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
