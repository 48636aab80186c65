/*
 * InfoCallback bound to one AudioItem of Audio170292. When a lookup ends, it closes dialog 3 and
 * the refresh progress and fills the track-info fields from the item and the result. It then saves
 * state, sets showingTrackInfo, refreshes the list and opens dialog 2.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

final class Audio170292_TrackInfoListener implements InfoCallback
{
	final Audio170292 outer;
	final AudioItem item;
	
	
	Audio170292_TrackInfoListener(Audio170292 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.hideRefreshProgress();
		
		outer.trackInfoTitle = item.title;
		
		if (info != null)
		{
			outer.trackInfoArtist =		info.artist;
			outer.trackInfoAlbum =		info.album;
			outer.trackInfoYear =		info.year;
		}
		
		else
		{
			// A null info still shows the dialog, with empty strings rather than nulls for these
			// fields.
			outer.trackInfoArtist =
			outer.trackInfoAlbum =
			outer.trackInfoYear =		"";
		}
		
		// Cleared in both cases, so no shoutcast value from an earlier track stays.
		outer.trackInfoShoutcast =		"";
		outer.trackInfoDescription =	item.description;
		
		// The fields are filled and saved before the flag is set and the dialog opened, so it
		// reads these values.
		outer.savePlaylistState();
		outer.showingTrackInfo = true;
		outer.refreshList();
		
		outer.showDialog(2);
	}
	
}
