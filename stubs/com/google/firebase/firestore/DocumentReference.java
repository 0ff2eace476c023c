// Stand-in for Cloud Firestore (not served here): a document in the in-memory store.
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
        return new CollectionReference(firestore, FirebaseFirestore.child(path, collectionPath));
    }

    public Task<Void> set(Map<String, ?> data) {
        // This Task is complete at once, even offline; Firestore's set Task stays pending until
        // the server confirms the write.
        firestore.write(path, data, false);
        return Tasks.forResult(null);
    }

    public Task<Void> set(Map<String, ?> data, SetOptions options) {
        firestore.write(path, data, options.merge);
        return Tasks.forResult(null);
    }

    // The store is the server; a server read fails while the network is disabled.
    public Task<DocumentSnapshot> get(Source source) {
        // The source is ignored, so even a cache read fails while offline; Firestore can serve
        // Source.CACHE reads from its local cache.
        if (firestore.offline()) return Tasks.forException(FirebaseFirestore.unavailable());
        return Tasks.forResult(firestore.document(path));
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(path, null, false, listener);
    }

    // Also hands over the same data again when only its metadata changes (the network going off or on).
    public ListenerRegistration addSnapshotListener(MetadataChanges metadataChanges, EventListener<DocumentSnapshot> listener) {
        return firestore.listen(path, null, true, listener);
    }
}
