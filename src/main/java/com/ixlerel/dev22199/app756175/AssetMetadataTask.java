package com.ixlerel.dev22199.app756175;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the app's assets; the descriptor is closed afterwards.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetMetadataTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	String[] lookUp(AssetFileDescriptor asset) throws IOException {
		// Try-with-resources closes the descriptor even when reading the tags throws.
		try (AssetFileDescriptor file = asset) {
			// An asset descriptor points into the package file, so the offset and length are
			// needed.
			return readTags(retriever -> retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
		}
	}
}
