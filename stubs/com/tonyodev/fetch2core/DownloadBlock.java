/*
 * Stand-in for Fetch2's download block (one byte range of a download). This Fetch downloads each
 * file as a single block and the app reads nothing from it.
 */
package com.tonyodev.fetch2core;

public interface DownloadBlock {
}
