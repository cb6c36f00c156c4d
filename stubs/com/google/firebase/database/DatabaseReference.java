// Stand-in for Firebase Realtime Database's DatabaseReference: a path into the in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DatabaseReference {
    private final Map<String, Object> root;
    private final String[] path;

    DatabaseReference(Map<String, Object> root, String[] path) {
        this.root = root;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        String[] childPath = Arrays.copyOf(path, path.length + 1);
        childPath[path.length] = name;
        return new DatabaseReference(root, childPath);
    }

    @SuppressWarnings("unchecked")
    public Task<Void> setValue(Object value) {
        synchronized (root) {
            Map<String, Object> parent = root;
            for (int i = 0; i < path.length - 1; i++) {
                Object next = parent.get(path[i]);
                if (!(next instanceof Map)) {
                    next = new HashMap<String, Object>();
                    parent.put(path[i], next);
                }
                parent = (Map<String, Object>) next;
            }
            // The value is stored as given, so get returns that same object; the library converts
            // values to JSON-like types, such as an Integer coming back as a Long.
            parent.put(path[path.length - 1], value);
        }
        return Tasks.forResult(null);
    }

    public Task<DataSnapshot> get() {
        synchronized (root) {
            Object node = root;
            for (String key : path) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
            }
            return Tasks.forResult(new DataSnapshot(node));
        }
    }
}
