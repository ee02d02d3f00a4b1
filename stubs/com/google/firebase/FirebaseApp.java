/*
 * Stand-in for FirebaseApp: only names a separate app, for which FirebaseAuth and
 * FirebaseFirestore keep their own instances.
 */
package com.google.firebase;

public final class FirebaseApp {
}
