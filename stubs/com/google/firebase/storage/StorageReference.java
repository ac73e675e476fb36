package com.google.firebase.storage;

import java.io.File;

/** Stand-in for a Firebase Storage reference: an object's path inside the bucket's folder. */
public class StorageReference {
    private final File location;

    StorageReference(File location) {
        this.location = location;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(location, path));
    }

    /** Copies the object into destination in the background. */
    public FileDownloadTask getFile(File destination) {
        return new FileDownloadTask(location, destination);
    }
}
