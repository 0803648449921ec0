// Stand-in for Firebase Storage's com.google.firebase.storage.FirebaseStorage (its real client half
// needs the Play services app on the phone and Google's servers, which this host lacks). Files are
// served from the folder stubs/storage (the stubs folder is the system property "stubs.dir",
// default "stubs"), found by the path of their URL.
package com.google.firebase.storage;

import java.io.File;
import java.net.URI;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private final File folder;

    private FirebaseStorage(File folder) {
        this.folder = folder;
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage(new File(System.getProperty("stubs.dir", "stubs"), "storage"));
        }
        return instance;
    }

    /**
     * "gs://bucket/ir/tv.xml" (or an http(s) URL with the path /ir/tv.xml) names the file
     * storage/ir/tv.xml. A URL that does not parse names no file, so its download fails.
     */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        String path;
        try {
            path = new URI(fullUrl).getPath();
        } catch (Exception e) {
            path = null;
        }
        return new StorageReference(path == null ? null : new File(folder, path));
    }
}
