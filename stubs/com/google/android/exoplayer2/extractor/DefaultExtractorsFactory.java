// Stand-in for ExoPlayer 2's DefaultExtractorsFactory: the container-format choice for
// progressive media. Nothing is extracted in the stand-in, so it has no members.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
