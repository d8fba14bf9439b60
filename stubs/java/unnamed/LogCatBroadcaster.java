// Stand-in for unnamed.LogCatBroadcaster, the IDE's log bridge (outside code): once per process it
// reads logcat on a daemon thread and sends each line out as a broadcast. Where logcat can't be
// started, it does nothing.
package unnamed;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogCatBroadcaster {
    private static boolean started;

    public static synchronized void start(Context context) {
        if (started) {
            return;
        }
        started = true;
        final Context appContext = context.getApplicationContext();
        final Process process;
        try {
            process = Runtime.getRuntime().exec("logcat -v threadtime");
        } catch (IOException e) {
            return;
        }
        Thread reader = new Thread() {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = in.readLine()) != null) {
                        appContext.sendBroadcast(new Intent("unnamed.intent.action.LOGCAT").putExtra("line", line));
                    }
                } catch (IOException e) {
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }
}
