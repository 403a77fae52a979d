package com.mivorio.dev614544.app620622;

final class Radio173211$15
        implements Fetcher.Listener {
    final Radio173211 owner;
    final AudioItem item;

    Radio173211$15(Radio173211 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onFailed(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL. Other failures leave lastFailedUrl unchanged.
        if ((errorCode == -3) || (errorCode == -1))
            this.owner.lastFailedUrl = url;
    }

    @Override
    public final void onFetched(TrackInfo2 trackInfo) {
        // Passes the fetched info together with the item it was requested for.
        Radio173211.access$3100(this.owner, this.item, trackInfo);
    }
}
