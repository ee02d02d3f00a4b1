/*
 * Stand-in for Cloud Firestore's query snapshot: the changes since the listener's previous one.
 */
package com.google.firebase.firestore;

import java.util.Collections;
import java.util.List;

public class QuerySnapshot {
    private final List<DocumentChange> mChanges;

    QuerySnapshot(List<DocumentChange> changes) {
        mChanges = Collections.unmodifiableList(changes);
    }

    public List<DocumentChange> getDocumentChanges() {
        return mChanges;
    }
}
