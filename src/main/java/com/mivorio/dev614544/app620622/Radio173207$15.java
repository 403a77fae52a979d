package com.mivorio.dev614544.app620622;

final class Radio173207$15
  implements StreamInfoTask2.DownloadListener
{
  final Radio173207 radio;
  final AudioItem item;

  Radio173207$15(Radio173207 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only ERROR_HTTP and ERROR_NOT_A_STATUS_PAGE keep the url on the activity; other codes are
    // ignored.
    if ((code == TrackInfoTask.ERROR_HTTP) || (code == TrackInfoTask.ERROR_NOT_A_STATUS_PAGE))
      this.radio.lastBadHtml = url;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 info)
  {
    this.radio.showTrackInfo(this.item, info);
  }
}
