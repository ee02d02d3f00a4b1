/*
 * Stand-in for Cloud Firestore's snapshot metadata. The in-memory database applies every write at
 * once, so a snapshot never has pending writes.
 */
package com.google.firebase.firestore;

public class SnapshotMetadata {

    SnapshotMetadata() {
    }

    public boolean hasPendingWrites() {
        return false;
    }
}
