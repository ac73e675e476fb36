/*
 * Tests the AsyncAppStore file job end to end, posting each call through the bridge of a started
 * MainActivity and reading the JSON the bridge hands back. Storage is a temporary folder holding
 * AppData.zip in a bucket folder. Each test builds only the archive it needs. A download happens
 * only when the asked file is not already unpacked. Every refused call must leave nothing written
 * under the files folder.
 */
package es.gallevan.apps.aircraft.engineer.tools;

import static es.gallevan.apps.aircraft.engineer.tools.MainActivityTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The AsyncAppStore jobs, each posted to the bridge of MainActivity as the web layer posts it. */
@RunWith(RobolectricTestRunner.class)
public class AsyncAppStorePluginTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private Bridge bridge;
    private File filesDir;

    @Before
    public void start() {
        // Set before the bridge starts, so any storage lookup resolves inside this test's own
        // temporary folder.
        System.setProperty("firebase.storage.dir", storage.getRoot().getPath());
        bridge = MainActivityTest.startBridge();
        filesDir = bridge.getContext().getFilesDir();
    }

    /** Puts AppData.zip in storage; an entry ending in "/" is a folder, any other holds its own name. */
    private void archive(String... entries) throws Exception {
        // Storage keeps one folder per bucket, so the archive must sit inside the bucket's folder
        // under the root.
        File zip = new File(storage.getRoot(), "YOUR_STORAGE_BUCKET/AppData.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // Folder entries carry no bytes, and each file holds its own entry name, so a read
                // can be checked against the path it came from.
                if (!entry.endsWith("/")) {
                    out.write(entry.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    private JSONObject file(String fileName, String path) throws Exception {
        return call(bridge, "AsyncAppStore", "file", new JSONObject().put("fileName", fileName).put("path", path));
    }

    /**
     * The whole answer is the assertion message, so a wrong success shows what came back.
     */
    private String error(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void echoes() throws Exception {
        JSONObject answer = call(bridge, "AsyncAppStore", "echo", new JSONObject().put("value", "hi"));
        assertEquals("From your plugin in Android: hi", answer.getJSONObject("data").getString("value"));
    }

    @Test
    public void readsAFileAlreadyThereWithItsLineBreaks() throws Exception {
        new File(filesDir, "data").mkdirs();
        // Mixed endings and an empty line show that the buffer keeps line breaks exactly as
        // stored.
        Files.write(new File(filesDir, "data/notes.txt").toPath(), "a\nb\r\n\nc\n".getBytes(StandardCharsets.UTF_8));
        // storage holds no archive, so a download would fail
        assertEquals("a\nb\r\n\nc\n", file("notes.txt", "data").getJSONObject("data").getString("buffer"));
        // the reader is closed: no descriptor of this process still points at the file
        for (File fd : new File("/proc/self/fd").listFiles()) {
            // Linux lists the open descriptors of the process under /proc/self/fd, each linking to
            // its target.
            assertFalse(fd.getCanonicalPath().endsWith("notes.txt"));
        }
    }

    @Test
    public void downloadsAndUnpacksTheArchive() throws Exception {
        // Folder entries come before the files inside them.
        archive("data/", "data/a.txt", "data/sub/", "data/sub/b.txt");
        assertEquals("data/sub/b.txt", file("b.txt", "data/sub").getJSONObject("data").getString("buffer"));
        assertTrue(new File(filesDir, "data/a.txt").exists());
    }

    @Test
    public void rejects() throws Exception {
        // With no archive in storage the download fails, and its message names the object.
        assertTrue(error(file("a.txt", "data")).contains("AppData.zip"));

        archive("data/", "data/a.txt");
        // A path climbing out with ".." is refused before any unpacking, so the data folder never
        // appears.
        assertEquals("Invalid file path", error(file("a.txt", "../data")));
        assertFalse(new File(filesDir, "data").exists());

        // The archive unpacks, but the asked file is not in it.
        assertEquals("Not Fail was founded", error(file("missing.txt", "data")));

        archive("../evil.txt");
        // The entry resolves to the parent of the files folder, and the expected message carries
        // that canonical path.
        String outside = new File(filesDir.getParentFile(), "evil.txt").getCanonicalPath();
        assertEquals("Vulnerability of canonical path: " + outside, error(file("evil.txt", "data")));
        assertFalse(new File(outside).exists());
    }
}
