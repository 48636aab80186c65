/*
 * Audio170292's version of the lookup callback. Failing file statuses set outer.lastFailedUrl, and
 * loaded metadata opens the info dialog through showTrackInfoDialog.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

/**
 * Bound to one item. On success it opens that item's info; on error it may record the URL.
 */
final class Audio170292_AudioFileCallback implements LookupTask.FileCallback
{
	final Audio170292 outer;
	final AudioItem item;
	
	
	Audio170292_AudioFileCallback(Audio170292 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	
	@Override
	public final void onFileStatus(String url, int status)
	{
		// Only these two codes record the URL.
		switch (status)
		{
			case LookupTask.STATUS_BAD_PAGE:
			case LookupTask.STATUS_UNREACHABLE:
				// A later failure overwrites the stored URL, and nothing here clears it.
				outer.lastFailedUrl = url;
				break;
		}
	}
	

	
	/**
	 * The item fixed at construction is paired with the loaded metadata.
	 */
	@Override
	public final void onMetadata(TrackMetadata trackInfo)
	{
		outer.showTrackInfoDialog(item,trackInfo);
	}
	
}
