/*
 * Stand-in for Cloud Firestore's query over one collection, optionally ordered by a field; part
 * of the in-memory database in FirebaseFirestore.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each listener diffs a fresh query against the id-to-fields map kept from its last run, listing
 * REMOVED before ADDED and MODIFIED; after the first run, a run with no changes delivers nothing.
 */
public class Query {
    final FirebaseFirestore firestore;
    final String path;
    private final String mOrderField;

    Query(FirebaseFirestore firestore, String path, String orderField) {
        this.firestore = firestore;
        this.path = path;
        this.mOrderField = orderField;
    }

    /**
     * Replaces any earlier ordering field, where Firestore's orderBy adds another sort key.
     */
    public Query orderBy(String field) {
        return new Query(firestore, path, field);
    }

    /**
     * The first snapshot lists every matching document as ADDED; later ones carry only what
     * changed since the previous snapshot.
     */
    public ListenerRegistration addSnapshotListener(final EventListener<QuerySnapshot> listener) {
        return firestore.addWatch(new FirebaseFirestore.Watch() {
            private Map<String, Map<String, Object>> mLast;

            @Override
            synchronized void refresh() {
                List<DocumentSnapshot> documents = firestore.query(path, mOrderField);
                Map<String, Map<String, Object>> current = new LinkedHashMap<>();
                for (DocumentSnapshot document : documents) {
                    current.put(document.getId(), document.getData());
                }
                Map<String, Map<String, Object>> last = mLast == null ? new HashMap<>() : mLast;
                List<DocumentChange> changes = new ArrayList<>();
                for (Map.Entry<String, Map<String, Object>> entry : last.entrySet()) {
                    if (!current.containsKey(entry.getKey())) {
                        changes.add(new DocumentChange(DocumentChange.Type.REMOVED,
                                new DocumentSnapshot(entry.getKey(), entry.getValue())));
                    }
                }
                for (DocumentSnapshot document : documents) {
                    Map<String, Object> before = last.get(document.getId());
                    if (before == null) {
                        changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
                    } else if (!before.equals(document.getData())) {
                        changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, document));
                    }
                }
                boolean first = mLast == null;
                mLast = current;
                if (first || !changes.isEmpty()) {
                    final QuerySnapshot snapshot = new QuerySnapshot(changes);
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
