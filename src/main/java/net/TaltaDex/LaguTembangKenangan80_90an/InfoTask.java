package net.TaltaDex.LaguTembangKenangan80_90an;

import android.os.AsyncTask;

/**
 * A track-info lookup that runs in the background and answers its callback on the main thread;
 * the screens keep the running one so that they can cancel it.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
