package com.mivorio.dev614544.app620622;

final class FetchListener implements Fetcher.Listener {
   final Radio173204 radio;
   final AudioItem item;

   FetchListener(Radio173204 r, AudioItem i) {
      radio = r;
      item = i;
   }

   @Override
   public final void onTrackInfoFetched(final TrackInfo2 t) {
      radio.showTrackInfo(item, t);
   }

   @Override
   public final void onFetchError(final String badHtml, final int errorCode) {
      // Only codes -3 and -1 keep the returned HTML. All other codes are ignored.
      switch (errorCode) {
         case -3:
         case -1:
            radio.lastBadHtml = badHtml;
         break;
      }
   }
}
