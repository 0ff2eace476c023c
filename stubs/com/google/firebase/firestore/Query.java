// Stand-in for Cloud Firestore (not served here): the documents of one collection, filtered by equality.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseFirestore firestore;
    final String path;
    private final List<Map.Entry<String, Object>> filters;

    Query(FirebaseFirestore firestore, String path, List<Map.Entry<String, Object>> filters) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Map.Entry<String, Object>> more = new ArrayList<>(filters);
        more.add(new AbstractMap.SimpleImmutableEntry<>(field, FirebaseFirestore.value(value, null)));
        return new Query(firestore, path, more);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(firestore.query(this));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(path, this, false, listener);
    }

    // Also hands over the same data again when only its metadata changes (the network going off or on).
    public ListenerRegistration addSnapshotListener(MetadataChanges metadataChanges, EventListener<QuerySnapshot> listener) {
        return firestore.listen(path, this, true, listener);
    }

    boolean matches(Map<String, Object> data) {
        if (data == null) return false;
        for (Map.Entry<String, Object> filter : filters) {
            // A dotted field name is matched as one literal key, and a Long 1 differs from a
            // Double 1.0; Firestore reads dots as nesting and treats those numbers as equal.
            if (!data.containsKey(filter.getKey()) || !Objects.equals(data.get(filter.getKey()), filter.getValue())) return false;
        }
        return true;
    }
}
