package net.TaltaDex.LaguTembangKenangan80_90an;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a toast; the duration 1 is Toast.LENGTH_LONG.
 */
final class Audio170290$19 implements Runnable {
    final Audio170290 owner;

    Audio170290$19(Audio170290 raf) {
        owner = raf;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast toast1 = Toast.makeText(owner, R.string.unable_to_get_track_info, 1);
        toast1.show();
    }
}
