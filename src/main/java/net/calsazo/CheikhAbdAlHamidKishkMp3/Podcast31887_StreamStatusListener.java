/*
 * A Downloader listener bound to one AudioItem on behalf of a Podcast31887. Status messages
 * arriving with code -3 or -1 are stored in the owner's lastBadHtml field. When the download
 * finishes, the captured item and the result go to owner.showTrackInfo.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

final class Podcast31887_StreamStatusListener implements Downloader.DownloadListener {
    final Podcast31887 owner;
    final AudioItem item;

    Podcast31887_StreamStatusListener(Podcast31887 podcast31887, AudioItem audioItem) {
        owner = podcast31887;
        item = audioItem;
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only status codes -3 and -1 update the message. Other codes leave the last stored
        // message in place.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = message;
        }
    }

    @Override
    public final void onFinished(DownloadResult result) {
        // The item captured at construction is passed along with the result.
        owner.showTrackInfo(item, result);
    }
}
