package com.google.firebase.storage;

import java.io.File;

/**
 * Stand-in for Firebase Storage, which no registry here serves: a folder on this machine, set by
 * the system property firebase.storage.dir (default "storage"), holds one folder per bucket.
 */
public class FirebaseStorage {
    private final File bucket;

    private FirebaseStorage(File bucket) {
        this.bucket = bucket;
    }

    /** gsUrl is "gs://bucket"; the bucket resolves inside the storage folder. */
    public static FirebaseStorage getInstance(String gsUrl) {
        File root = new File(System.getProperty("firebase.storage.dir", "storage"));
        return new FirebaseStorage(new File(root, gsUrl.replaceFirst("^gs://", "")));
    }

    public StorageReference getReference() {
        return new StorageReference(bucket);
    }
}
