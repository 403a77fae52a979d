package com.mivorio.dev614544.app620622;

final class TrackInfoReadyListener
	implements TrackInfoListener
{
	final Radio173219 owner;
	final AudioItem item;

	TrackInfoReadyListener(Radio173219 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
                // Dialog 3 is removed before dialog 2 is shown, so the two are never open
                // together.
                owner.removeDialog(0x3);
                Radio173219.access$5200(owner);
                owner.trackInfoTitle = item.title;
                // With no track info, the fields are set to empty strings rather than null.
                if (trackInfo != null) {
                    owner.trackInfoArtist = trackInfo.artist;
                    owner.trackInfoAlbum = trackInfo.album;
                    owner.trackInfoYear = trackInfo.year;
                } else {
                    owner.trackInfoArtist = "";
                    owner.trackInfoAlbum = "";
                    owner.trackInfoYear = "";
                }
                // Always cleared, since this listener has no Shoutcast data.
                owner.trackInfoShoutcast = "";
                // The description comes from the item, not from the track info.
                owner.trackInfoDescription = item.description;
                Radio173219.access$5000(owner);
                owner.showingTrackInfo = true;
                Radio173219.access$5400(owner);
                owner.showDialog(2);
	}
}
