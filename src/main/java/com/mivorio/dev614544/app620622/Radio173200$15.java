/*
 * Download listener for one Radio173200 screen and audio item. It passes received track info on
 * for display. For error codes -3 or -1 it keeps the returned HTML in lastBadHtml, and it ignores
 * other codes.
 */
package com.mivorio.dev614544.app620622;

final class Radio173200$15 implements StreamInfoTask2.DownloadListener {
   final Radio173200 radio;
   final AudioItem item;


   Radio173200$15(Radio173200 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 info) {
      this.radio.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String html, int errCode) {
      if(errCode == -3) {
         this.radio.lastBadHtml = html;
      } else if(errCode == -1) {
         this.radio.lastBadHtml = html;
      }

   }
}
