/*
 * Runnable that fills the track-info fields of Audio170294 from the item's own title and
 * description only, leaving artist, album, year and listeners blank, then shows the track-info
 * dialog.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

final class TrackInfoApplier
	implements Runnable
{
	final Audio170294 outer;
	final AudioItem item;
	
	TrackInfoApplier(final Audio170294 outer, final AudioItem item)
	{
		this.outer=outer;
		this.item=item;
		
	} // TrackInfoApplier ()
	
	@Override
	public final void run()
	{
		outer.removeDialog(Audio170294.DIALOG_GETTING_TRACK_INFO);
		outer.hideRefreshProgress();
		outer.refreshList();
		outer.trackInfoTitle=item.title;
		outer.trackInfoArtist="";
		outer.trackInfoAlbum="";
		outer.trackInfoYear="";
		outer.trackInfoListeners="";
		outer.trackInfoDescription=item.description;
		// Called after every field is set, so it runs with the new values.
		outer.savePlaylistState();
		outer.showingTrackInfo=true;
		outer.showDialog(Audio170294.DIALOG_TRACK_INFO);
		
	} // run ()
	
} // class TrackInfoApplier
