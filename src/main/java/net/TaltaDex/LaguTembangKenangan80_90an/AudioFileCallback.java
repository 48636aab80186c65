package net.TaltaDex.LaguTembangKenangan80_90an;

/**
 * Passes file loader events for one track to Audio170294. Statuses -3 and -1 record the filename
 * in lastFailedUrl; all other statuses are ignored.
 */
final class AudioFileCallback
	implements LookupTask.FileCallback
{
	// Track information for this file
	final AudioItem item;
	final Audio170294 outer;
	
	AudioFileCallback(final Audio170294 outer, final AudioItem item)
	{
		this.outer=outer;
		this.item=item;
		
	} // AudioFileCallback ()
	
	
	@Override
	public final void onFileStatus(final String filename, final int status)
	{
		switch (status)
		{
			case LookupTask.STATUS_BAD_PAGE:
			case LookupTask.STATUS_UNREACHABLE:
				outer.lastFailedUrl=filename;
				break;
				
			default:
				break;
				
		} // switch ()
		
	} // onFileStatus ()
	
	
	@Override
	public final void onMetadata(final TrackMetadata result)
	{
		outer.showTrackInfoDialog(item, result);
		
	} // onMetadata()
	
} // class AudioFileCallback
