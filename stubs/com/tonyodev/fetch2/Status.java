/*
 * Stand-in for Fetch2's download status.
 */
package com.tonyodev.fetch2;

public enum Status {
    QUEUED,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    CANCELLED,
    FAILED,
    REMOVED,
    DELETED
}
