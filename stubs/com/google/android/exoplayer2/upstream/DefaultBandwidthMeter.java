// Stand-in for ExoPlayer 2's DefaultBandwidthMeter: passed to data sources and track selection
// as the bandwidth estimator. Nothing is transferred in the stand-in, so it has no members.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
