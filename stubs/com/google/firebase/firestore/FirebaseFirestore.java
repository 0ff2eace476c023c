// Stand-in for Cloud Firestore (not served here): an in-memory document store that plays the server. Writes are
// applied at once, so every snapshot comes from the server with no pending writes, unless the network is disabled:
// then snapshots come from the cache, and server reads and transactions fail UNAVAILABLE (writes still land).
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    static final SnapshotMetadata SERVER = new SnapshotMetadata(false, false);
    /**
     * Offline writes never set the pending-writes flag here; Firestore marks snapshots with
     * hasPendingWrites until the server confirms the writes.
     */
    static final SnapshotMetadata CACHE = new SnapshotMetadata(true, false);
    private static FirebaseFirestore instance;
    // Document data by path ("users/u1/settings/tv"); sorted, so a collection lists its documents by id.
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private boolean offline;

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        // This stub needs no FirebaseApp; Firestore's getInstance() throws IllegalStateException
        // when the default FirebaseApp is not initialized.
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    // Going offline or back online changes only where snapshots come from: listeners that asked for metadata
    // changes get the same data again, now from the cache or from the server.
    public synchronized Task<Void> disableNetwork() {
        return network(true);
    }

    public synchronized Task<Void> enableNetwork() {
        return network(false);
    }

    private Task<Void> network(boolean off) {
        if (offline != off) {
            offline = off;
            for (Registration registration : registrations) {
                if (registration.metadataChanges) deliver(registration);
            }
        }
        return Tasks.forResult(null);
    }

    synchronized boolean offline() {
        return offline;
    }

    static FirebaseFirestoreException unavailable() {
        return new FirebaseFirestoreException("The client is offline.", FirebaseFirestoreException.Code.UNAVAILABLE);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, child("", collectionPath));
    }

    // Transactions run one at a time under the store's lock; their writes are applied when the function returns,
    // and none are applied if it throws.
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> function) {
        synchronized (this) {
            if (offline) return Tasks.forException(unavailable());
            Transaction transaction = new Transaction(this);
            TResult result;
            try {
                // The function runs once, on the calling thread; Firestore runs it on a background
                // thread and may retry it up to five times on contention.
                result = function.apply(transaction);
            } catch (Exception e) {
                return Tasks.forException(e);
            }
            for (Transaction.Write write : transaction.writes) write(write.path, write.data, write.merge);
            return Tasks.forResult(result);
        }
    }

    synchronized DocumentSnapshot document(String path) {
        return new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1), documents.get(path), offline ? CACHE : SERVER);
    }

    synchronized QuerySnapshot query(Query query) {
        List<DocumentSnapshot> found = new ArrayList<>();
        String prefix = query.path + "/";
        for (Map.Entry<String, Map<String, Object>> entry : documents.tailMap(prefix).entrySet()) {
            String path = entry.getKey();
            if (!path.startsWith(prefix)) break;
            if (path.indexOf('/', prefix.length()) < 0 && query.matches(entry.getValue())) {
                found.add(new DocumentSnapshot(path.substring(prefix.length()), entry.getValue(), offline ? CACHE : SERVER));
            }
        }
        return new QuerySnapshot(found, offline ? CACHE : SERVER);
    }

    @SuppressWarnings("unchecked")
    synchronized void write(String path, Map<String, ?> data, boolean merge) {
        Map<String, Object> before = documents.get(path);
        Map<String, Object> after = (Map<String, Object>) value(data, new Timestamp(new Date()));
        if (merge && before != null) after = merged(before, after);
        documents.put(path, after);
        if (after.equals(before)) return;
        for (Registration registration : registrations) {
            if (registration.watches(path, before, after)) deliver(registration);
        }
    }

    synchronized ListenerRegistration listen(String path, Query query, boolean metadataChanges, EventListener<?> listener) {
        Registration registration = new Registration(this, path, query, metadataChanges, listener);
        registrations.add(registration);
        deliver(registration);
        return registration;
    }

    // The snapshot is taken now and handed over on the main thread, as the real SDK does; nothing is handed over
    // after remove(). Without a main looper it is handed over at once.
    private void deliver(Registration registration) {
        Object snapshot = registration.query == null ? document(registration.path) : query(registration.query);
        Runnable call = () -> {
            if (!registration.removed) registration.listener.onEvent(snapshot, null);
        };
        Looper main = Looper.getMainLooper();
        if (main == null) call.run();
        else new Handler(main).post(call);
    }

    // Set with merge: nested maps are merged key by key, anything else is replaced.
    @SuppressWarnings("unchecked")
    private static Map<String, Object> merged(Map<String, Object> base, Map<String, Object> changes) {
        Map<String, Object> result = new LinkedHashMap<>(base);
        for (Map.Entry<String, Object> change : changes.entrySet()) {
            Object old = result.get(change.getKey());
            result.put(change.getKey(), old instanceof Map && change.getValue() instanceof Map
                    ? merged((Map<String, Object>) old, (Map<String, Object>) change.getValue()) : change.getValue());
        }
        return result;
    }

    // A deep copy as Firestore stores values: whole numbers as Long, Float as Double and, when a write time is
    // given, server timestamps as that time.
    static Object value(Object value, Timestamp now) {
        if (value instanceof FieldValue && now != null) return now;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Any key is turned into a string here; Firestore rejects maps with non-string
                // keys.
                copy.put(String.valueOf(entry.getKey()), value(entry.getValue(), now));
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) copy.add(value(item, now));
            return copy;
        }
        // Other types are stored as they are; Firestore maps custom objects through their getters
        // and rejects types it cannot store.
        return value;
    }

    static String child(String parent, String name) {
        // Only the slashes are checked; Firestore also throws when a collection path has an even
        // number of segments, such as "users/u1".
        if (name == null || name.isEmpty() || name.startsWith("/") || name.endsWith("/") || name.contains("//")) {
            throw new IllegalArgumentException("Invalid path: " + name);
        }
        return parent.isEmpty() ? name : parent + "/" + name;
    }

    static final class Registration implements ListenerRegistration {
        final FirebaseFirestore firestore;
        // A document path, or for a query its collection's path.
        final String path;
        // Null for a document listener.
        final Query query;
        final EventListener<Object> listener;
        // Registered with MetadataChanges.INCLUDE.
        final boolean metadataChanges;
        volatile boolean removed;

        @SuppressWarnings("unchecked")
        Registration(FirebaseFirestore firestore, String path, Query query, boolean metadataChanges, EventListener<?> listener) {
            this.firestore = firestore;
            this.path = path;
            this.query = query;
            this.metadataChanges = metadataChanges;
            this.listener = (EventListener<Object>) listener;
        }

        boolean watches(String changed, Map<String, Object> before, Map<String, Object> after) {
            if (query == null) return changed.equals(path);
            return changed.startsWith(path + "/") && changed.indexOf('/', path.length() + 1) < 0
                    && (query.matches(before) || query.matches(after));
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (firestore) {
                firestore.registrations.remove(this);
            }
        }
    }
}
