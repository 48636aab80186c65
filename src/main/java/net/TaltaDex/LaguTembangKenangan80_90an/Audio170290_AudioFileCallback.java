/*
 * Ties lookup results to one AudioItem. A failing file status is stored on the owner as
 * lastFailedUrl, and loaded metadata opens the owner's track-info dialog for that item.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

/**
 * Forwards lookup callbacks for one AudioItem to the owning Audio170290.
 */
final class Audio170290_AudioFileCallback implements LookupTask.FileCallback {
    final Audio170290 owner;
    final AudioItem audioItem;

    Audio170290_AudioFileCallback(Audio170290 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onFileStatus(String audioSrc, int status) {
        switch(status) {
            // Only these two statuses record the source as the last loaded URL. All other statuses
            // are ignored.
            case LookupTask.STATUS_UNREACHABLE:
            case LookupTask.STATUS_BAD_PAGE:
                owner.lastFailedUrl = audioSrc;
                break;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // The metadata passes through unchanged; the item comes from construction, not from the
        // lookup.
        owner.showTrackInfoDialog(audioItem, metadata);
    }
}
