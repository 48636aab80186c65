/*
 * Feeds a bundled track's asset descriptor to the retriever that TagReadingTask supplies, giving
 * offset and length so only the asset's own bytes are read.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled track.
 */
public class AssetInfoTask extends TagReadingTask<AssetFileDescriptor> {

	public AssetInfoTask(InfoCallback callback) {
		super(callback);
	}

	@Override
	void open(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) throws Exception {
		try {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		} finally {
			// Closed even when setDataSource throws, so open always consumes the descriptor.
			descriptor.close();
		}
	}
}
