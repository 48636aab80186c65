/*
 * Callback that fills the track-info fields of Audio170294 from a TrackInfo result plus the item's
 * title and description, then saves state, refreshes the list and shows the track-info dialog.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

final class TrackInfoListener
	implements InfoCallback
{
	final AudioItem item;
	final Audio170294 outer;
	
	
	TrackInfoListener(final Audio170294 outer, final AudioItem item)
	{
		this.outer=outer;
		this.item=item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		outer.removeDialog(Audio170294.DIALOG_GETTING_TRACK_INFO);
		outer.hideRefreshProgress();
		outer.trackInfoTitle=item.title;
		
		// A null result still shows the dialog, with artist, album and year set blank.
		if (trackInfo != null)
		{
			outer.trackInfoArtist=trackInfo.artist;
			outer.trackInfoAlbum=trackInfo.album;
			outer.trackInfoYear=trackInfo.year;
			
		}
		else
		{
			outer.trackInfoArtist="";
			outer.trackInfoAlbum="";
			outer.trackInfoYear="";
			
		} // else ...
		
		outer.trackInfoListeners="";
		outer.trackInfoDescription=item.description;
		
		outer.savePlaylistState();
		outer.showingTrackInfo=true;
		
		outer.refreshList();
		outer.showDialog(Audio170294.DIALOG_TRACK_INFO);
		
	} // onTrackInfo ()
	
} // class TrackInfoListener
