package com.mivorio.dev614544.app620622;

/**
 * Each instance reports on the single item it was created with.
 */
final class Radio173210$15
  implements StreamInfoTask2.DownloadListener
{
  final Radio173210 radio;
  final AudioItem item;

  Radio173210$15(Radio173210 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo)
  {
    this.radio.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only ERROR_HTTP and ERROR_NOT_A_STATUS_PAGE store the url in lastBadHtml. All other codes
    // are ignored.
    if ((code == TrackInfoTask.ERROR_HTTP) || (code == TrackInfoTask.ERROR_NOT_A_STATUS_PAGE))
      this.radio.lastBadHtml = url;
  }
}
