package com.ixlerel.dev22199.app756175;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

	public RemoteInfoTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	String[] lookUp(String url) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The headers form is the one that takes a network URL.
			retriever.setDataSource(url, new HashMap<String, String>());
			return readTags(retriever);
		} finally {
			retriever.release();
		}
	}
}
