package com.mivorio.dev614544.app620622;

/**
 * Download callbacks for one audio item, reporting to the Radio173213 that created it.
 */
final class Radio173213$15 implements StreamInfoTask2.DownloadListener {
    final AudioItem val$item;
    final Radio173213 this$0;

    Radio173213$15(final Radio173213 $this, final AudioItem $item) {
        this.this$0 = $this;
        this.val$item = $item;
    }

    @Override
    public final void onError(final String $badHtml, final int $statusCode) {
        // Only status codes -3 and -1 keep the returned HTML. Other errors are ignored here.
        if ($statusCode == -3 || $statusCode == -1) {
            this.this$0.lastBadHtml = $badHtml;
        }
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 $trackInfo) {
        this.this$0.showTrackInfo(this.val$item, $trackInfo);
    }
}
