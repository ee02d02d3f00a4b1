/*
 * Stand-in for Firebase Auth: no auth server exists, so a custom-token sign-in succeeds for any
 * non-empty token and fails for a missing one. Results come back as real gms Tasks.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static FirebaseAuth sDefaultInstance;
    private static final Map<FirebaseApp, FirebaseAuth> sAppInstances = new HashMap<>();

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (sDefaultInstance == null) {
            sDefaultInstance = new FirebaseAuth();
        }
        return sDefaultInstance;
    }

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        FirebaseAuth auth = sAppInstances.get(app);
        if (auth == null) {
            auth = new FirebaseAuth();
            sAppInstances.put(app, auth);
        }
        return auth;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        if (token == null || token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Given custom token is empty"));
        }
        return Tasks.forResult(new AuthResult() {
        });
    }
}
