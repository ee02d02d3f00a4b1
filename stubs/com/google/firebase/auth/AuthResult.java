/*
 * Stand-in for Firebase Auth's sign-in result; the app only checks that sign-in succeeded.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
