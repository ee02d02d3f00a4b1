// Stand-in for ExoPlayer 2's MetadataOutput: the type of the metadata output listener the app registers.
// No renderer exists in the stand-in, so no events are sent and it has no members.
package com.google.android.exoplayer2.metadata;

public interface MetadataOutput {
}
