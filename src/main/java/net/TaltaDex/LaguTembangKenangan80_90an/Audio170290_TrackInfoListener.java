/*
 * InfoCallback for one AudioItem. When a lookup ends, it closes dialog 3 and the refresh progress
 * and copies artist, album and year from the result. It then saves state, sets showingTrackInfo,
 * refreshes the list and opens dialog 2.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

/**
 * Fills the owner's track-info fields for one AudioItem and shows dialog 2 in place of dialog 3.
 */
final class Audio170290_TrackInfoListener implements InfoCallback {
    final Audio170290 owner;
    final AudioItem audioItem;

    Audio170290_TrackInfoListener(Audio170290 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.hideRefreshProgress();
        owner.trackInfoTitle = audioItem.title;
        // With no lookup result, the fields are blanked so values from a previous track are not
        // shown.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared whether or not a result arrived.
        owner.trackInfoShoutcast = "";
        // Title and description always come from the item, never from the lookup.
        owner.trackInfoDescription = audioItem.description;
        // All fields must be set before this call, and showingTrackInfo before showDialog.
        owner.savePlaylistState();
        owner.showingTrackInfo = true;
        // Unlike the Applier, the list is refreshed only after the flag is set.
        owner.refreshList();
        owner.showDialog(2);
    }
}
