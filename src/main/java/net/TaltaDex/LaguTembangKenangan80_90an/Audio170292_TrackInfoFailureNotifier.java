/*
 * Runnable that dismisses dialog 3 for Audio170292 and tells the user, in a long toast, that track
 * info could not be fetched.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.widget.Toast;

/**
 * Leaves the track info fields untouched and only reports the failure with a long toast.
 */
final class Audio170292_TrackInfoFailureNotifier implements Runnable
{
	final Audio170292 outer;
	
	
	Audio170292_TrackInfoFailureNotifier(Audio170292 audio)
	{
		this.outer = audio;
	}

	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		
		Toast.makeText(
			outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
	
}
