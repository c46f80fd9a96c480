package com.evrovio.common.data.sync;

/**
 * Reports on the state of the upload queue.
 */
public interface UploadQueueManager {

	// Checks if there is anything in the upload queue
	boolean isAwaitingUploads();

}
