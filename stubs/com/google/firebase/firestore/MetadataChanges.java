/*
 * Stand-in for Cloud Firestore's metadata-change option of a document listener.
 */
package com.google.firebase.firestore;

public enum MetadataChanges {
    INCLUDE
}
