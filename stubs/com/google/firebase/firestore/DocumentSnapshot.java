// Stand-in for Cloud Firestore (not served here): a document's data when it was read.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;
    private final SnapshotMetadata metadata;

    @SuppressWarnings("unchecked")
    DocumentSnapshot(String id, Map<String, Object> data, SnapshotMetadata metadata) {
        this.id = id;
        this.data = data == null ? null : (Map<String, Object>) FirebaseFirestore.value(data, null);
        this.metadata = metadata;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public Object get(String field) {
        // A dotted name is one literal key here; Firestore reads "a.b" as field b inside map a.
        return data == null ? null : data.get(field);
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Timestamp getTimestamp(String field) {
        return (Timestamp) get(field);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }
}
