// Stand-in for Firebase Storage's com.google.firebase.storage.StorageReference: one file of the
// stand-in storage folder.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {

    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    /** Fails when the file is missing or larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        if (file == null || !file.isFile()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location."));
        } else if (file.length() > maxDownloadSizeBytes) {
            return Tasks.forException(new IOException("the maximum allowed buffer size was exceeded."));
        }
        try {
            return Tasks.forResult(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
