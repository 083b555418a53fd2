package com.ixlerel.dev22199.app756175;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

	public RemoteInfoTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	/**
	 * Runs off the UI thread; readTags releases the retriever even when setDataSource throws.
	 */
	@Override
	String[] lookUp(String url) throws IOException {
		// The form with headers is the one that takes a network URL.
		return readTags(retriever -> retriever.setDataSource(url, new HashMap<String, String>()));
	}
}
