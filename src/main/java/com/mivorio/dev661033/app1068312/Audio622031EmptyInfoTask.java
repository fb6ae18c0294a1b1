package com.mivorio.dev661033.app1068312;

final class Audio622031EmptyInfoTask
    implements Runnable
{

    final AudioItem item;
    final Audio622031 audio;

    /**
     * Same display as when track info arrives, but with artist, album, year and stream info always
     * cleared. Only the title and description come from the item.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio622031EmptyInfoTask(Audio622031 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
