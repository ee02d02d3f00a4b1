/*
 * Stand-in for Cloud Firestore's document change: what happened to one document in a query.
 */
package com.google.firebase.firestore;

public class DocumentChange {

    public enum Type {
        ADDED,
        MODIFIED,
        REMOVED
    }

    private final Type mType;
    private final DocumentSnapshot mDocument;

    DocumentChange(Type type, DocumentSnapshot document) {
        mType = type;
        mDocument = document;
    }

    public Type getType() {
        return mType;
    }

    public DocumentSnapshot getDocument() {
        return mDocument;
    }
}
