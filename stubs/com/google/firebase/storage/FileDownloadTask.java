package com.google.firebase.storage;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for a Firebase Storage download: the copy runs on a background thread, and the
 * listeners of the real play-services Task are called on the main thread.
 */
public class FileDownloadTask {
    private static final Executor DOWNLOADS = Executors.newCachedThreadPool();
    private final Task<TaskSnapshot> task;

    FileDownloadTask(File object, File destination) {
        task = Tasks.call(DOWNLOADS, () -> {
            if (!object.isFile()) {
                throw new FileNotFoundException("No object at " + object.getPath() + " in storage");
            }
            Files.copy(object.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new TaskSnapshot();
        });
    }

    public Task<TaskSnapshot> addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        return task.addOnSuccessListener(listener);
    }

    /** What a finished download reports. */
    public static class TaskSnapshot {
    }
}
