/*
 * Runnable that closes the getting-track-info dialog of Audio170294 and shows a long toast saying
 * the track info could not be got, leaving every field unchanged.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.widget.Toast;

final class TrackInfoFailureNotifier
	implements Runnable
{
	final Audio170294 outer;
	
	TrackInfoFailureNotifier(final Audio170294 outer)
	{
		this.outer=outer;
		
	} // TrackInfoFailureNotifier ()
	
	@Override
	public final void run()
	{
		outer.removeDialog(Audio170294.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
									 Toast.LENGTH_LONG).show();
	
	} // run ()
	
} // class TrackInfoFailureNotifier
