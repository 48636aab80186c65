package net.TaltaDex.LaguTembangKenangan80_90an;

/**
 * Forwards lookup callbacks for one AudioItem to the owning Audio170290.
 */
final class Audio170290$16 implements LookupTask.FileCallback {
    final Audio170290 owner;
    final AudioItem audioItem;

    Audio170290$16(Audio170290 raf, AudioItem audioitem) {
        owner = raf;
        audioItem = audioitem;
    }

    @Override
    public final void onFileStatus(String audioSrc, int status) {
        switch(status) {
            // Only these two statuses record the source as the last loaded URL. All other statuses
            // are ignored.
            case -1: 
            case -3: 
                owner.lastLoadedUrl = audioSrc;
                break;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        owner.buildItemMenu(audioItem, trackmetadata);
    }
}
