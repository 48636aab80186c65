/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched; the
 * refresh progress is left as it is.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a long toast.
 */
final class Audio170290_TrackInfoFailureNotifier implements Runnable {
    final Audio170290 owner;

    Audio170290_TrackInfoFailureNotifier(Audio170290 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
