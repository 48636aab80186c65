/*
 * Runnable that closes dialog 3 and the refresh progress, refreshes the list, fills the owner's
 * track-info fields from the item alone and opens dialog 2.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

/**
 * Shows the same track-info dialog as Audio170290_TrackInfoListener, but only from the item's own title and
 * description. Every lookup field is blank.
 */
final class Audio170290_TrackInfoApplier implements Runnable {
    final Audio170290 owner;
    final AudioItem audioItem;

    Audio170290_TrackInfoApplier(Audio170290 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideRefreshProgress();
        // The list is refreshed before the fields change, the reverse of the order in
        // Audio170290_TrackInfoListener.
        owner.refreshList();
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.savePlaylistState();
        owner.showingTrackInfo = true;
        // showingTrackInfo is already true when dialog 2 is requested.
        owner.showDialog(2);
    }
}
