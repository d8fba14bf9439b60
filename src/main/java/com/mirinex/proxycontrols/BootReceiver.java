/*
 * When boot completes and the autostart2 preference is set, runs two scripts from the app's data
 * directory in one root shell, in order: the script FtSettingActivity writes, then the proxy start
 * script.
 */
package com.mirinex.proxycontrols;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            String cmd =    ("/data/data/com.mirinex.proxycontrols" + "/myscripts/ftstart.sh\n") +
                            ("/data/data/com.mirinex.proxycontrols" + "/proxy/scripts/proxystart.sh\n");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.getBoolean("autostart2", false)) {

               // runsu waits for both scripts to finish before onReceive returns.
               Becall.runsu(cmd);
            }


        }

    }

}
