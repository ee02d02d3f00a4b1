/*
 * Stand-in for Fetch2's request priority; declared from low to high, and a queued download with a
 * higher priority starts first.
 */
package com.tonyodev.fetch2;

public enum Priority {
    NORMAL,
    HIGH
}
