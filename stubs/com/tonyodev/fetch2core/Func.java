/*
 * Stand-in for Fetch2's result callback; Fetch calls it on the main thread.
 */
package com.tonyodev.fetch2core;

public interface Func<R> {
    void call(R result);
}
