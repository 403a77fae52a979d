package com.mivorio.dev614544.app620622;

final class Radio173196$15 implements StreamInfoTask2.DownloadListener {
   final Radio173196 radio;
   final AudioItem item;

   Radio173196$15(Radio173196 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onError(String url, int code) {
      // Only these two codes keep the returned HTML. Other error codes are dropped.
      if(code == StreamInfoTask2.ERROR_HTTP || code == StreamInfoTask2.ERROR_NOT_A_STATUS_PAGE) {
         this.radio.lastBadHtml = url;
      }

   }

   @Override
   public final void onTrackInfo(TrackInfo2 info) {
      this.radio.showTrackInfo(this.item, info);
   }
}
