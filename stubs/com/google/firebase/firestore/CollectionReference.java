// Stand-in for Cloud Firestore (not served here): a collection in the in-memory store.
package com.google.firebase.firestore;

import java.util.Collections;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, Collections.emptyList());
    }

    public DocumentReference document(String documentPath) {
        // The segment count is not checked here, unlike Firestore, which throws for a document
        // path with an odd number of segments.
        return new DocumentReference(firestore, FirebaseFirestore.child(path, documentPath));
    }
}
