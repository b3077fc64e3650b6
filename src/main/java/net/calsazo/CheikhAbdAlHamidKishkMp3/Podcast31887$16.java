package net.calsazo.CheikhAbdAlHamidKishkMp3;

final class Podcast31887$16 implements TrackInfoListener {
    final Podcast31887 owner;
    final AudioItem item;

    Podcast31887$16(Podcast31887 podcast31887, AudioItem audioItem) {
        owner = podcast31887;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        Podcast31887.access$4800(owner);
        owner.trackTitle = item.title;
        // A null TrackInfo still shows the dialog: artist, album and year become empty strings,
        // while the title and path come from the item.
        if (trackinfo != null) {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackComment = "";
        owner.trackPath = item.path;
        Podcast31887.access$4500(owner);
        owner.trackInfoShown = true;
        Podcast31887.access$5000(owner);
        owner.showDialog(2);
    }
}
