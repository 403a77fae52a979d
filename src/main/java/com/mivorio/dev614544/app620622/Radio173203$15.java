/*
 * Receives the outcome of a track info download for one AudioItem on behalf of a Radio173203:
 * results go to its showTrackInfo, and errors keep the returned page only for the codes below.
 */
package com.mivorio.dev614544.app620622;

final class Radio173203$15 implements StreamInfoTask2.DownloadListener {
     Radio173203$15(Radio173203 radio, AudioItem audioItem) {
         outer = radio;
         item = audioItem;
     }

     @Override
     public final void onTrackInfo(TrackInfo2 info) {
         outer.showTrackInfo(item, info);
     }

     @Override
     public final void onError(String html, int errorCode) {
         // keep the returned page only for these error codes
         if(errorCode == -3 || errorCode == -1)
             outer.lastBadHtml = html;
     }

    final Radio173203 outer;
    final AudioItem item;
}
