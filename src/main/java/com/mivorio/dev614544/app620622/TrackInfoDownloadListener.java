package com.mivorio.dev614544.app620622;

final class TrackInfoDownloadListener implements StreamInfoTask2.DownloadListener {
  final Radio173198 radio;
  final AudioItem item;

  TrackInfoDownloadListener(final Radio173198 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onComplete(final TrackInfo2 result) {
    radio.showTrackInfo(item, result);
  }

  @Override
  public final void onError(final String url, final int error) {
    // Only codes -3 and -1 record the URL in lastBadHtml. Every other error is dropped with no
    // feedback.
    switch (error) {
      case -3:
      case -1:
        radio.lastBadHtml = url;
        break;
      default:
        break;
    }
  }
}
