/*
 * Stand-in for Cloud Firestore: a small working in-memory database. Documents live in
 * collections addressed by slash paths ("chats/{id}/messages/{id}"); writes apply at once and
 * every snapshot listener is re-evaluated after each write, getting its snapshot on the main
 * Looper like the real client. Nothing is kept beyond the process.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseFirestore {
    private static FirebaseFirestore sDefaultInstance;
    private static final Map<FirebaseApp, FirebaseFirestore> sAppInstances = new HashMap<>();

    private final Object mLock = new Object();
    /** Document fields by full document path. */
    private final Map<String, Map<String, Object>> mDocuments = new HashMap<>();
    private final List<Watch> mWatches = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (sDefaultInstance == null) {
            sDefaultInstance = new FirebaseFirestore();
        }
        return sDefaultInstance;
    }

    public static synchronized FirebaseFirestore getInstance(FirebaseApp app) {
        FirebaseFirestore firestore = sAppInstances.get(app);
        if (firestore == null) {
            firestore = new FirebaseFirestore();
            sAppInstances.put(app, firestore);
        }
        return firestore;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /**
     * Writes the fields into the document, creating it if needed. With merge the fields already
     * on the document and not in data are kept. FieldValue.serverTimestamp() becomes the current
     * time.
     */
    void write(String documentPath, Map<String, Object> data, boolean merge) {
        synchronized (mLock) {
            Map<String, Object> document = mDocuments.get(documentPath);
            if (document == null || !merge) {
                document = new HashMap<>();
            } else {
                document = new HashMap<>(document);
            }
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof FieldValue) {
                    value = new Date();
                }
                document.put(entry.getKey(), value);
            }
            mDocuments.put(documentPath, document);
        }
        for (Watch watch : mWatches) {
            watch.refresh();
        }
    }

    /** A copy of the document's fields, or null when it does not exist. */
    Map<String, Object> read(String documentPath) {
        synchronized (mLock) {
            Map<String, Object> document = mDocuments.get(documentPath);
            return document == null ? null : new HashMap<>(document);
        }
    }

    /**
     * The documents directly inside the collection. When orderField is set, only documents having
     * that field are returned, sorted by it (ties by id), as a Firestore ordered query does.
     */
    List<DocumentSnapshot> query(String collectionPath, final String orderField) {
        List<DocumentSnapshot> result = new ArrayList<>();
        String prefix = collectionPath + "/";
        synchronized (mLock) {
            for (Map.Entry<String, Map<String, Object>> entry : mDocuments.entrySet()) {
                String path = entry.getKey();
                if (!path.startsWith(prefix) || path.indexOf('/', prefix.length()) != -1) {
                    continue;
                }
                if (orderField != null && entry.getValue().get(orderField) == null) {
                    continue;
                }
                result.add(new DocumentSnapshot(path.substring(prefix.length()), new HashMap<>(entry.getValue())));
            }
        }
        result.sort((a, b) -> {
            if (orderField != null) {
                int order = compareValues(a.getData().get(orderField), b.getData().get(orderField));
                if (order != 0) {
                    return order;
                }
            }
            return a.getId().compareTo(b.getId());
        });
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        // Values of different kinds sort by kind, so the order stays stable.
        return a.getClass().getName().compareTo(b.getClass().getName());
    }

    ListenerRegistration addWatch(final Watch watch) {
        mWatches.add(watch);
        watch.refresh();
        return () -> {
            watch.removed = true;
            mWatches.remove(watch);
        };
    }

    void deliver(Runnable delivery) {
        mMainHandler.post(delivery);
    }

    /** A registered snapshot listener, recomputed after every write. */
    abstract static class Watch {
        volatile boolean removed;

        abstract void refresh();
    }
}
