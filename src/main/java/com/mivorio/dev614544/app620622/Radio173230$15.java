package com.mivorio.dev614544.app620622;

final class Radio173230$15 implements Fetcher.Listener {
    final Radio173230 OuterC;
    final AudioItem item;

    Radio173230$15(Radio173230 radio, AudioItem audioItem) {
        this.OuterC=radio;
        this.item=audioItem;
    }

    @Override
    public final void onResolveError(String message, int code) {
        // Only codes -3 and -1 store the message in lastResolveError; any other code is ignored.
        switch (code) {
            case -3:
            case -1:
                this.OuterC.lastResolveError = message;
                break;
        }
    }

    @Override
    public final void onTrackResolved(TrackInfo2 trackInfo) {
        Radio173230.access$3100(this.OuterC, this.item, trackInfo);
    }
}
