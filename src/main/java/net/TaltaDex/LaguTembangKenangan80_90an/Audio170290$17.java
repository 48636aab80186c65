package net.TaltaDex.LaguTembangKenangan80_90an;

/**
 * Fills the owner's track-info fields for one AudioItem and shows dialog 2 in place of dialog 3.
 */
final class Audio170290$17 implements InfoCallback {
    final Audio170290 owner;
    final AudioItem audioItem;

    Audio170290$17(Audio170290 raf, AudioItem audioitem) {
        owner = raf;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.hideRefreshProgress();
        owner.trackInfoTitle = audioItem.title;
        // With no lookup result, the fields are blanked so values from a previous track are not
        // shown.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        // Title and description always come from the item, never from the lookup.
        owner.trackInfoDescription = audioItem.description;
        // All fields must be set before this call, and showingTrackInfo before showDialog.
        owner.savePosition();
        owner.showingTrackInfo = true;
        owner.refreshList();
        owner.showDialog(2);
    }
}
