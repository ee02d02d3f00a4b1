/*
 * Stand-in for Fetch2's error reasons, as reported by this Fetch.
 */
package com.tonyodev.fetch2;

public enum Error {
    /** Another queued, running or paused download already has the same id or file. */
    REQUEST_WITH_FILE_PATH_ALREADY_EXIST,
    NO_NETWORK_CONNECTION,
    /** The server answered with a status other than 2xx. */
    REQUEST_NOT_SUCCESSFUL,
    CONNECTION_TIMED_OUT,
    UNKNOWN_IO_ERROR,
    UNKNOWN
}
