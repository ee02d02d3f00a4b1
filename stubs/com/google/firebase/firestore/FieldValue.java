/*
 * Stand-in for Cloud Firestore's field sentinel: serverTimestamp() is replaced by the current
 * time (a java.util.Date) when the write is applied.
 */
package com.google.firebase.firestore;

public final class FieldValue {
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
