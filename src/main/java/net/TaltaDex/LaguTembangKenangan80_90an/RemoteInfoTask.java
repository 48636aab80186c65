/*
 * Gives TagReadingTask an address as its source; the retriever opens it with an empty map of
 * request headers.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file at its address.
 */
public class RemoteInfoTask extends TagReadingTask<String> {

	public RemoteInfoTask(InfoCallback callback) {
		super(callback);
	}

	@Override
	void open(MediaMetadataRetriever retriever, String url) {
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
