/*
 * Fetches one kind of record, with call-specific arguments, as a SyncRequestResponse.
 */
package com.evrovio.common.data.sync;

public interface SyncableEntity {
    SyncRequestResponse getRecords(Object... args);
}
