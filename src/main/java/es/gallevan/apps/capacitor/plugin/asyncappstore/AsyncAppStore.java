/*
 * Serves text files from the app's private files directory and fills that directory on demand from
 * one zip archive in Firebase Storage. file() resolves the requested path and rejects any path
 * whose canonical form leaves the files directory. It reads an existing file at once; otherwise
 * downloadAppData() fetches the archive to a temp file, unpacks each entry into the files
 * directory, and file() looks the file up again. Results reach the caller only through callbacks,
 * and the constructor's Context is the base for every path.
 */
package es.gallevan.apps.capacitor.plugin.asyncappstore;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.safetynet.SafetyNetAppCheckProviderFactory;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AsyncAppStore {
    Context context;
    FirebaseStorage storage;
    /**
     * Binds to the Storage bucket named here; the context is kept for getFilesDir() in every later
     * step.
     */
    AsyncAppStore(Context context){
        storage = FirebaseStorage.getInstance("gs://YOUR_STORAGE_BUCKET");
        this.context = context;
    }

    /**
     * Initializes the default Firebase app and installs the SafetyNet App Check provider before
     * each download, so the Storage request that follows can carry an App Check token.
     */
    private void checkSecurity(){
        FirebaseApp.initializeApp(context);
        FirebaseAppCheck firebaseAppCheck = FirebaseAppCheck.getInstance();
        firebaseAppCheck.addAppCheckListener(appCheckToken -> {

        });
        firebaseAppCheck.installAppCheckProviderFactory(
                SafetyNetAppCheckProviderFactory.getInstance());
    }
    /**
     * Downloads AppData.zip from the bucket root into a new temp file and unpacks it over the
     * files directory. It then calls resolve after every entry is written, or reject with the
     * exception message on a download, I/O or path failure.
     */
    private void downloadAppData(DownloadCallBack callBack){
        File tmp = null;
        try {
            checkSecurity();
            tmp = File.createTempFile("AppData-", ".zip");
            // The listener needs an effectively final copy, because tmp is reassigned in the try
            // and read again in the catch.
            File finalTmp = tmp;
            // The download runs asynchronously, and listeners added without an executor run on the
            // app's main thread.
            storage.getReference().child("AppData.zip").getFile(tmp).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // try-with-resources closes the archive before the temp file is deleted below.
                    try (ZipFile zipFile = new ZipFile(finalTmp)) {
                        Enumeration<? extends ZipEntry> zipFileEntries = zipFile.entries();
                        String appDataPath = context.getFilesDir().getCanonicalPath() +  File.separator + "app-data";
                        File appDataDir = new File(appDataPath);
                        if (!appDataDir.exists()) {
                            appDataDir.mkdirs();
                        }
                        while (zipFileEntries.hasMoreElements())
                        {
                            ZipEntry entry = zipFileEntries.nextElement();
                            // Entry names are joined to the files directory itself, so an entry
                            // manuals/a.txt lands exactly where file("a.txt", "manuals", ...)
                            // looks for it.
                            String currentEntry = context.getFilesDir() + File.separator +  entry.getName();
                            File destFile = new File(currentEntry);
                            // Reject entries that would be written outside the app's files directory
                            String canonicalPath = destFile.getCanonicalPath();
                            // The trailing separator matters: with files at /d/files, an entry
                            // ../files2/x canonicalizes to /d/files2/x, which a bare prefix test
                            // would accept and this test rejects. The exception stops extraction
                            // and becomes a reject below, and entries written earlier stay on
                            // disk.
                            if (!canonicalPath.startsWith(context.getFilesDir().getCanonicalPath() + File.separator)) {
                                throw new SecurityException("Vulnerability of canonical path: " + canonicalPath);
                            }
                            // A file entry needs its parent directory to exist already; if it does
                            // not, FileOutputStream throws and the whole download is rejected.
                            if (entry.isDirectory()) {
                                destFile.mkdirs();
                            } else {
                                try (InputStream inputStream = zipFile.getInputStream(entry);
                                     FileOutputStream fileOutputStream = new FileOutputStream(destFile);
                                     BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                                     BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream)) {
                                    byte[] bytesIn = new byte[1024];
                                    int read = 0;
                                    // read returns -1 only at end of stream, and only the bytes
                                    // read are written, so a final block of 300 bytes writes 300
                                    // bytes, not 1024.
                                    while ((read = bufferedInputStream.read(bytesIn, 0, bytesIn.length)) >= 0) {
                                        bufferedOutputStream.write(bytesIn, 0, read);
                                    }
                                }
                            }
                        }
                        callBack.resolve();
                    } catch (IOException | SecurityException ex) {
                        callBack.reject(ex.getMessage());
                    }
                    // The temp archive is removed after extraction whether it succeeded or failed.
                    finalTmp.delete();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    callBack.reject(e.getMessage());
                }
            });
        } catch (IOException e) {
            // Reached only when the temp file cannot be created, before any request is sent.
            callBack.reject(e.getMessage());
            if (tmp != null && tmp.exists()) {
                tmp.delete();
            }
        }
    }

    /**
     * Logs the value under the Echo tag and returns it with a fixed prefix; it touches neither
     * storage nor files.
     */
    public String echo(String value) {
        Log.i("Echo", value);
        return "From your plugin in Android: " + value;
    }

    /**
     * The callback fires before file() returns when the file already exists, and later, from the
     * download listener, when it does not. Once a file exists it is served from disk and the
     * bucket is not checked again.
     */
    public void file(String fileName, String path, FileCallback callback){
        try {
            String dataPath = context.getFilesDir().getAbsolutePath() + File.separator + path;
            File data = new File(dataPath, fileName);
            // Checked before any download, so a path such as ../../x that canonicalizes outside
            // the files directory fails without using the network.
            if (!isInsideFilesDir(data)) {
                callback.onFail("Invalid file path");
                return;
            }
            // A missing file triggers a download of the whole archive, not of this one file.
            if(!data.exists()) {
                downloadAppData(new DownloadCallBack() {
                    @Override
                    public void resolve() {
                        try {
                            // The file is looked up again after unpacking; if the archive had no
                            // such entry, the call fails instead of downloading again.
                            File data = new File(dataPath, fileName);
                            if (data.exists()) {
                                callback.onSuccess(readFile(data));
                            } else {
                                callback.onFail("Not Fail was founded");
                            }
                        }catch (IOException ex){
                            callback.onFail(ex.getMessage());
                        }
                    }

                    @Override
                    public void reject(String message) {
                        callback.onFail(message);
                    }
                });
            }else {
                callback.onSuccess(readFile(data));
            }
        }catch (IOException ex){
            callback.onFail(ex.getMessage());
        }
    }

    /**
     * Canonicalization removes .. segments and resolves symlinks before the prefix test; the files
     * directory itself fails the test because of the added separator.
     */
    private boolean isInsideFilesDir(File file) throws IOException {
        String base = context.getFilesDir().getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Returns the whole file as it is, line breaks included.
     */
    protected String readFile(File data) throws IOException{
        try (BufferedReader reader = new BufferedReader(new FileReader(data))) {
            StringBuilder buffer = new StringBuilder();
            char[] chunk = new char[1024];
            while (true){
                // -1 marks end of file; a 2500-char file is read as 1024, 1024 and 452 chars, and
                // only count chars of each chunk are appended.
                int count = reader.read(chunk);
                if(count < 0){
                    break;
                }
                buffer.append(chunk, 0, count);
            }
            return buffer.toString();
        }
    }
}
