/*
 * Shared base for every test class: it runs shell commands through Becall.runsugetmessage, so the
 * data folder and the nat table are touched for real and must be reset around each test. The
 * @Before hook makes the folder and flushes nat. The @After hook stops the proxy, flushes nat
 * again and deletes the folder, and deletes /system too when makeInitd created it. launch and
 * waitInstalled poll through waitFor, which idles the main looper between checks so that results
 * posted from background work get to run.
 */
package com.mirinex.proxycontrols;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The phone's part for the tests and the start: the app's data folder (Android makes it on the
 * phone), the root shell's nat table, /system/etc/init.d, and the user's ways of driving the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Phone {
    static final String ROOT = "/data/data/com.mirinex.proxycontrols";
    static final File root = new File(ROOT), proxy = new File(ROOT + "/proxy");
    static final File ftstart = new File(ROOT + "/myscripts/ftstart.sh");
    static final File initd = new File("/system/etc/init.d");
    /**
     * This is set only when makeInitd finds no /system, so cleanUp deletes /system only if this
     * test made it.
     */
    private boolean madeSystem;

    @Before
    public void makeDataFolder() {
        root.mkdirs();
        // Flushing every nat chain means each test starts from the default policy line alone.
        sh("iptables -t nat -F");
    }

    @After
    public void cleanUp() {
        // Running the stop script ends any proxyd the test started before its files are deleted.
        if (new File(ROOT + "/proxy/scripts/proxystop.sh").exists()) {
            sh("sh " + ROOT + "/proxy/scripts/proxystop.sh");
        }
        sh("iptables -t nat -F");
        Becall.deletefile(root);
        if (madeSystem) {
            Becall.deletefile(new File("/system"));
        }
    }

    void makeInitd() {
        madeSystem = !new File("/system").exists();
        initd.mkdirs();
    }

    /** Starts the app as the launcher does, and waits for the first start's chmod. */
    static MainActivity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mirinex.proxycontrols");
        // The launcher's class is loaded by the name in the launch intent and must extend
        // MainActivity.
        Class<? extends MainActivity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class);
        MainActivity main = Robolectric.buildActivity(launcher, intent).setup().get();
        // The first start makes ftstart.sh executable asynchronously, and later steps need the
        // finished script.
        waitFor(ftstart::canExecute);
        return main;
    }

    /** Installs the proxy environment through the first start's question. */
    static MainActivity launchAndInstall() throws Exception {
        MainActivity main = launch();
        press(AlertDialog.BUTTON_POSITIVE);
        waitInstalled();
        return main;
    }

    static void waitInstalled() {
        // Install shows a ProgressDialog and then replaces it with the result dialog, so the wait
        // ends once the latest dialog is no longer a progress dialog.
        waitFor(() -> !(dialog() instanceof ProgressDialog));
    }

    static String sh(String cmd) {
        return Becall.runsugetmessage(null, cmd + "\n");
    }

    static String nat() {
        return sh("iptables -t nat -S OUTPUT");
    }

    static String proxydPid() throws Exception {
        File pid = new File(ROOT + "/proxy/run/proxyd.pid");
        // For a missing pid file, "none" gives runs a /proc path that doesn't exist, so proxydRuns
        // returns false.
        return pid.exists() ? Files.readString(pid.toPath()).trim() : "none";
    }

    /** Whether the process runs (an ended, unreaped one doesn't). */
    static boolean runs(String pid) throws Exception {
        File status = new File("/proc/" + pid + "/status");
        // State Z means the process has exited but has not been reaped.
        return status.exists() && !Files.readString(status.toPath()).matches("(?s).*State:\\s*Z.*");
    }

    static boolean proxydRuns() throws Exception {
        return runs(proxydPid());
    }

    /** Writes a file under the data folder, executable or not. */
    static File make(String path, String text, boolean executable) {
        File file = new File(ROOT + "/" + path);
        file.getParentFile().mkdirs();
        Becall.writefileStr(file, text);
        // The one-argument setExecutable sets only the owner's execute bit.
        file.setExecutable(executable);
        return file;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        // Gives up after 15 seconds; each round sleeps 20 ms and then idles the main looper.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void press(int which) {
        // Idling runs whatever the click posted, such as the next dialog.
        dialog().getButton(which).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static boolean checked(PreferenceActivity activity, String key) {
        return ((CheckBoxPreference) activity.findPreference(key)).isChecked();
    }

    /** Taps the preference's row on the settings screen. */
    static void tap(PreferenceActivity activity, String key) {
        // The row is found by identity with the Preference object, and a key with no row fails the
        // test.
        idle();
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == activity.findPreference(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }
}
