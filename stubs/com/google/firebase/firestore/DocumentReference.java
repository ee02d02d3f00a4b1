/*
 * Stand-in for Cloud Firestore's document reference, part of the in-memory database in
 * FirebaseFirestore.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    /** SetOptions.merge() is the only option, so the fields are always merged into the document. */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        firestore.write(path, data, true);
        return Tasks.forResult(null);
    }

    /**
     * Fires with the current state at once and again whenever the document's fields change.
     * Writes are applied immediately, so no snapshot has pending writes.
     */
    public ListenerRegistration addSnapshotListener(MetadataChanges metadataChanges,
                                                    final EventListener<DocumentSnapshot> listener) {
        final String id = path.substring(path.lastIndexOf('/') + 1);
        return firestore.addWatch(new FirebaseFirestore.Watch() {
            private boolean mFirst = true;
            private Map<String, Object> mLast;

            @Override
            synchronized void refresh() {
                Map<String, Object> current = firestore.read(path);
                boolean changed = current == null ? mLast != null : !current.equals(mLast);
                if (mFirst || changed) {
                    mFirst = false;
                    mLast = current;
                    final DocumentSnapshot snapshot = new DocumentSnapshot(id, current);
                    firestore.deliver(() -> {
                        if (!removed) {
                            listener.onEvent(snapshot, null);
                        }
                    });
                }
            }
        });
    }
}
