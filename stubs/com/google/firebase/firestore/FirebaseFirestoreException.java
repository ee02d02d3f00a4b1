/*
 * Stand-in for Cloud Firestore's error type passed to snapshot listeners. The in-memory database
 * has no failing reads, so listeners always get null.
 */
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
}
