// Stand-in for Firebase Realtime Database (no Firebase project is reached here): the database is
// a tree kept in memory for as long as the process runs.
package com.google.firebase.database;

import java.util.HashMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final HashMap<String, Object> root = new HashMap<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(root, new String[0]);
    }
}
