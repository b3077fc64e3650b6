package net.calsazo.CheikhAbdAlHamidKishkMp3;

final class Podcast31887$17 implements Runnable {
    final Podcast31887 owner;
    final AudioItem item;

    Podcast31887$17(Podcast31887 podcast31887, AudioItem audioItem) {
        owner = podcast31887;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same flow as the track-info listener, but without any metadata: only the title and path
        // come from the item.
        owner.removeDialog(3);
        Podcast31887.access$4800(owner);
        Podcast31887.access$5000(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackPath = item.path;
        Podcast31887.access$4500(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
