/*
 * Checks that the Countly reporter delivers tab-separated rows to SdkServer's /report path:
 * lifecycle events, the back key, warnings, native crash dumps with their uploaded files, and
 * uncaught exceptions. It also checks that rows kept while the server is down are sent after it
 * returns. The reporter comes from Countly.sharedInstance() and is initialised before each test
 * with app key "game-key", 7, and a loopback report URL on the test server's port. Rows from
 * earlier tests stay on the server, so tests tag their rows with a random mark and search with
 * row().
 */
package yl.util.countly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.rallator.sdk.SdkTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class CountlyTest extends SdkTestBase {
    private final Countly countly = Countly.sharedInstance();

    @Before
    public void initReporter() {
        // The reporter is initialised before every test, against the server's current port.
        countly.init(RuntimeEnvironment.getApplication(), "game-key", 7, "http://127.0.0.1:" + serverPort() + "/report", null);
    }

    // The row of the stand-in whose event field starts with event, split into its fields.
    private String[] row(String event) {
        for (String row : server.reportRows) {
            String[] fields = row.split("\t");
            // Fields 7 and 8 are joined with a tab, so a prefix can span both: "10007\t4" matches
            // a row whose field 7 is "10007" and whose field 8 starts with "4". Rows with 8 fields
            // or fewer are skipped, and a missing field 8 counts as "".
            if (fields.length > 7 && (fields[7] + "\t" + (fields.length > 8 ? fields[8] : "")).startsWith(event)) {
                return fields;
            }
        }
        return null;
    }

    @Test
    public void lifecycleKeysAndWarningsReachTheServerInRows() throws Exception {
        String mark = UUID.randomUUID().toString();
        countly.onCreate();
        countly.onPause();
        countly.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        countly.warn(mark);
        // Waits until the warning and each of the expected event codes has arrived, since the rows
        // are sent in the background.
        waitFor(() -> row(mark) != null && row("10001") != null && row("10003") != null && row("10007\t4") != null);
        String[] fields = row(mark);
        // Fields 3, 4 and 5 carry the app key, the 7 passed to init, and the device id.
        assertEquals("game-key 7 " + DeviceInfo.getDeviceId(RuntimeEnvironment.getApplication()),
                fields[3] + " " + fields[4] + " " + fields[5]);
        assertEquals(Countly.NET_STATE, Integer.parseInt(fields[2]));
        // The row for event "20" must have a non-empty field 8.
        assertTrue(row("20") != null && !row("20")[8].isEmpty());
    }

    @Test
    public void aNativeCrashUploadsItsDump() throws Exception {
        // The file name is a 36-character UUID plus ".dmp".
        File dump = new File(RuntimeEnvironment.getApplication().getCacheDir(), UUID.randomUUID() + ".dmp");
        try (FileOutputStream out = new FileOutputStream(dump)) {
            out.write("minidump".getBytes(StandardCharsets.UTF_8));
        }
        countly.nativeCrash(dump.getPath(), "lua stack");
        // The server stores an upload under the path after /upload/, so the key is the dump's file
        // name.
        waitFor(() -> server.files.containsKey(dump.getName()));
        assertArrayEquals("minidump".getBytes(StandardCharsets.UTF_8), server.files.get(dump.getName()));
        // The crash row's field 8 starts with the UUID part of the name; field 9 holds the stack
        // text given to nativeCrash.
        assertTrue(row("10011\t" + dump.getName().substring(0, 36))[9].contains("lua stack"));
    }

    @Test
    public void anUncaughtExceptionIsReportedAs10012AndPassedOn() throws Exception {
        String mark = UUID.randomUUID().toString();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new CopyOnWriteArrayList<>();
        // The recording handler is installed before ExceptionHandler is created, and the test
        // expects the exception to be passed on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            new ExceptionHandler();
            Thread thread = new Thread(() -> {
                throw new IllegalStateException(mark);
            });
            thread.start();
            thread.join();
        } finally {
            // The original default handler is restored even if the thread's run fails, so later
            // tests don't report into passedOn.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // The exception is found by its row code 10012 between tabs and the random message.
        waitFor(() -> server.reportRows.stream().anyMatch(r -> r.contains("\t10012\t") && r.contains(mark)));
        assertEquals(mark, passedOn.get(0).getMessage());
    }

    @Test
    public void rowsWaitWhileTheServerIsDown() throws Exception {
        String mark = UUID.randomUUID().toString();
        server.stop();
        try {
            countly.warn(mark);
            // The wait gives the failed send time to leave the row in COUNTLY_STORE, under
            // INFO_PUSH or INFO_PEND.
            Thread.sleep(1000);
            SharedPreferences store = RuntimeEnvironment.getApplication().getSharedPreferences("COUNTLY_STORE", Context.MODE_PRIVATE);
            assertTrue((store.getString("INFO_PUSH", "") + store.getString("INFO_PEND", "")).contains(mark));
        } finally {
            // Restarted in finally so that later tests have a server; the new server starts with
            // no rows.
            restartServer();
        }
        countly.warn("after " + mark);
        // Both the row held back from the outage and the new one must arrive.
        waitFor(() -> row(mark) != null && row("after " + mark) != null);
    }
}
