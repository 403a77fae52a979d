package com.mivorio.dev614544.app620622;

/**
 * Each instance reports on the single item it was created with.
 */
final class Radio173210$15
  implements StreamInfoTask2.DownloadListener
{
  final Radio173210 radio;
  final AudioItem item;

  Radio173210$15(Radio173210 paramMainActivity, AudioItem paramAudioItem)
  {
    this.radio = paramMainActivity;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 paramTrackInfo2)
  {
    this.radio.showTrackInfo(this.item, paramTrackInfo2);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 store the text in lastBadHtml. All other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.radio.lastBadHtml = paramString;
  }
}
