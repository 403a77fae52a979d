package com.mivorio.dev614544.app620622;

final class Radio173196$15 implements StreamInfoTask2.DownloadListener {
   final Radio173196 this$0;
   final AudioItem val$item;

   Radio173196$15(Radio173196 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 keep the returned HTML. Other error codes are dropped.
      if(code == -3 || code == -1) {
         this.this$0.lastBadHtml = html;
      }

   }

   @Override
   public final void onTrackInfo(TrackInfo2 info) {
      this.this$0.showTrackInfo(this.val$item, info);
   }
}
