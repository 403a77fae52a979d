package com.mivorio.dev614544.app620622;

final class Radio173230$15 implements StreamInfoTask2.DownloadListener {
    final Radio173230 OuterC;
    final AudioItem item;

    Radio173230$15(Radio173230 radio, AudioItem audioItem) {
        this.OuterC=radio;
        this.item=audioItem;
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in lastResolveError; any other code is ignored.
        switch (code) {
            case -3:
            case -1:
                this.OuterC.lastBadHtmlUrl = message;
                break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.OuterC.showTrackInfo(this.item, trackInfo);
    }
}
