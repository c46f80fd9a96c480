/*
 * Holds a sync request's outcome and code; subclasses supply the records.
 */
package com.evrovio.common.data.sync;

public abstract class SyncRequestResponse {
    public Boolean isSuccess;
    public int responseCode;
    public String responseMessage;
    public abstract Object[] getRecords();
}
