// Stand-in for Cloud Firestore (not served here): reads now, writes when the transaction function returns.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Transaction {
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore firestore;
    final List<Write> writes = new ArrayList<>();

    Transaction(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    /**
     * Firestore rejects a read made after a write in the same transaction; this get makes no such
     * check.
     */
    public DocumentSnapshot get(DocumentReference document) throws FirebaseFirestoreException {
        return firestore.document(document.path);
    }

    @SuppressWarnings("unchecked")
    public Transaction set(DocumentReference document, Map<String, ?> data, SetOptions options) {
        writes.add(new Write(document.path, (Map<String, ?>) FirebaseFirestore.value(data, null), options.merge));
        return this;
    }

    static final class Write {
        final String path;
        final Map<String, ?> data;
        final boolean merge;

        Write(String path, Map<String, ?> data, boolean merge) {
            this.path = path;
            this.data = data;
            this.merge = merge;
        }
    }
}
