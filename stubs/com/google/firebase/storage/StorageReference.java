// Stand-in for Firebase Storage's com.google.firebase.storage.StorageReference (its real client
// half needs the Play services app on the phone and Google's servers, which this host lacks): one
// file of the stand-in storage folder.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class StorageReference {

    /**
     * As with a real download, the file is read after the caller's code and the main-thread work
     * it has queued, never within the call that starts it.
     */
    private static final Executor LATER = new Executor() {
        public void execute(Runnable command) {
            new Handler(Looper.getMainLooper()).post(command);
        }
    };

    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    /** Fails when the file is missing or larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(final long maxDownloadSizeBytes) {
        return Tasks.call(LATER, new Callable<byte[]>() {
            public byte[] call() throws IOException {
                if (file == null || !file.isFile()) {
                    throw new FileNotFoundException("Object does not exist at location.");
                } else if (file.length() > maxDownloadSizeBytes) {
                    throw new IOException("the maximum allowed buffer size was exceeded.");
                }
                return Files.readAllBytes(file.toPath());
            }
        });
    }
}
