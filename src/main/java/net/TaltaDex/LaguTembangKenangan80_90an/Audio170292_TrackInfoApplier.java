/*
 * Runnable for Audio170292 that closes dialog 3 and the refresh progress, refreshes the list, then
 * opens dialog 2 filled from the item without any lookup data.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

/**
 * Fallback that shows only the item's title and description and clears all other info fields.
 */
final class Audio170292_TrackInfoApplier implements Runnable
{
	final Audio170292 outer;
	final AudioItem item;
	
	Audio170292_TrackInfoApplier(Audio170292 audio, AudioItem item)
	{
		this.outer = audio;
		this.item = item;
	}

	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.hideRefreshProgress();
		// The list is refreshed before the fields change, the reverse of
		// Audio170292_TrackInfoListener.
		outer.refreshList();
		
		outer.trackInfoTitle =			item.title;
		
		outer.trackInfoArtist =			"";
		outer.trackInfoAlbum =			"";
		outer.trackInfoYear =			"";
		outer.trackInfoShoutcast =		"";
		
		outer.trackInfoDescription =	item.description;
		
		// State is saved before showingTrackInfo is set and the dialog opened.
		outer.savePlaylistState();
		outer.showingTrackInfo = true;		
		outer.showDialog(2);
	}
	
}
