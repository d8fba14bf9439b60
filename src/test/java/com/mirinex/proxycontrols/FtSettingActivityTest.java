/*
 * Tests the anti-skip settings screen. Each test first launches the main activity so that
 * ftstart.sh exists and is executable, and it registers two apps with uids 10101 and 10102. It
 * then taps rows and dialog buttons and checks the toasts, the dialogs, the script written to disk
 * and the live nat OUTPUT chain. A second setupActivity of the screen shows which ticks and
 * choices were kept.
 */
package com.mirinex.proxycontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.preference.EditTextPreference;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class FtSettingActivityTest extends Phone {
    /**
     * launch must come first, so that the data folder and ftstart.sh are in place before the
     * screen opens.
     */
    private FtSettingActivity ftsettings() throws Exception {
        launch();
        // Each row is a package name, a label and a uid, so 甲 gets uid 10101, the number the
        // restart test expects in the script's loop.
        for (String[] app : new String[][] {{"com.example.jia", "甲", "10101"}, {"com.example.yi", "乙", "10102"}}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app[0];
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = app[0];
            info.applicationInfo.nonLocalizedLabel = app[1];
            info.applicationInfo.uid = Integer.parseInt(app[2]);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        return Robolectric.setupActivity(FtSettingActivity.class);
    }

    /** Opens the app list and ticks the named apps; returns the list as it opened. */
    private static ListView chooseApps(FtSettingActivity f, String... names) {
        // Rows are matched by their label string, so a name that matches no row is skipped; with
        // no names the list is only returned for inspection.
        tap(f, "selectappout");
        ListView list = (ListView) shadowOf(dialog()).getView();
        for (String name : names) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (name.equals(list.getAdapter().getItem(i))) {
                    list.setItemChecked(i, true);
                }
            }
        }
        return list;
    }

    @Test
    public void defaultBodyStaysUnlessOwnScriptIsOn() throws Exception {
        FtSettingActivity f = ftsettings();
        // With myftscript off, unticking the default body is refused with a toast; once myftscript
        // is on the untick works, and turning myftscript off ticks the default body again.
        tap(f, "defaultbodyscript");
        assertEquals("当前情况不允许取消选中", toast());
        assertTrue(checked(f, "defaultbodyscript"));
        tap(f, "myftscript");
        tap(f, "defaultbodyscript");
        assertFalse(checked(f, "defaultbodyscript"));
        tap(f, "myftscript");
        assertTrue(checked(f, "defaultbodyscript"));
        tap(f, "wlanout");
        FtSettingActivity again = Robolectric.setupActivity(FtSettingActivity.class);
        assertTrue(checked(again, "wlanout") && checked(again, "defaultbodyscript") && !checked(again, "myftscript"));
    }

    @Test
    public void chosenAppsComeFirstTickedAndNamedAfterRestart() throws Exception {
        FtSettingActivity f = ftsettings();
        // The apps are ticked as 乙 and then 甲, and the reopened list is expected to lead with them
        // in that order, ahead of an unticked third row.
        chooseApps(f, "乙", "甲");
        press(AlertDialog.BUTTON_POSITIVE);
        ListView list = chooseApps(f);
        assertEquals("乙", list.getAdapter().getItem(0));
        assertEquals("甲", list.getAdapter().getItem(1));
        assertTrue(list.isItemChecked(0) && list.isItemChecked(1) && !list.isItemChecked(2));
        // Cancelling keeps the saved choice; the restart button then fills the summary, which
        // lists 甲 before 乙.
        press(AlertDialog.BUTTON_NEGATIVE);
        f.findViewById(R.id.restartft).performClick();
        assertEquals("已选择：甲、乙", f.findPreference("selectappout").getSummary());
        FtSettingActivity again = Robolectric.setupActivity(FtSettingActivity.class);
        assertEquals("已选择：甲、乙", again.findPreference("selectappout").getSummary());
        assertTrue(chooseApps(again).isItemChecked(1));
    }

    @Test
    public void showScriptOnDiskAndRules() throws Exception {
        FtSettingActivity f = ftsettings();
        // ftstart.sh is run before it is overwritten, so the first dialog shows the new text on
        // disk while the second dialog still shows the rules from the earlier run.
        sh(ftstart.getPath());
        Becall.writefileStr(ftstart, "iptables -t nat -F OUTPUT\n");
        tap(f, "lookftscript");
        assertEquals("当前防跳脚本", shadowOf(dialog()).getTitle());
        assertEquals("iptables -t nat -F OUTPUT\n", message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("当前iptables规则", shadowOf(dialog()).getTitle());
        // The message is passed as the failure text so that a mismatch prints the whole rule dump;
        // (?s) lets .* cross line breaks.
        assertTrue(message(), message().matches("(?s)Chain PREROUTING.*Chain OUTPUT.*REDIRECT.*redir ports 8080.*"));
    }

    @Test
    public void restartWritesTickedPartsInOrderAndRunsThem() throws Exception {
        FtSettingActivity f = ftsettings();
        for (String part : new String[] {"wlanout", "videoout", "httpsout", "appout", "myftscript"}) {
            tap(f, part);
        }
        ((EditTextPreference) f.findPreference("editmyftscript")).setText("iptables -t nat -A OUTPUT -p udp --dport 53 -j ACCEPT");
        chooseApps(f, "甲");
        press(AlertDialog.BUTTON_POSITIVE);
        f.findViewById(R.id.restartft).performClick();
        assertEquals("新防跳设置已保存并生效", message());
        // The expected file holds the ftscript body, then the user's own script with a newline
        // added, then the ticked parts in a fixed order, and last a uid loop over 10101 only.
        assertEquals(f.getString(R.string.ftscript) + "iptables -t nat -A OUTPUT -p udp --dport 53 -j ACCEPT\n"
                + f.getString(R.string.wlanout) + f.getString(R.string.videoout) + f.getString(R.string.httpsout)
                + "for UID in 10101\ndo\niptables -t nat -I OUTPUT -m owner --uid-owner $UID -j ACCEPT\ndone\n",
                Becall.readfileStr(ftstart));
        // The uid loop comes last in the file but inserts with -I, so its rule heads the chain;
        // the user's own -A rule lands after the REDIRECT.
        assertEquals("-P OUTPUT ACCEPT\n"
                + "-A OUTPUT -m owner --uid-owner 10101 -j ACCEPT\n"
                + "-A OUTPUT -p tcp -m tcp --dport 443 -j ACCEPT\n"
                + "-A OUTPUT -p tcp -m tcp --dport 1935 -j ACCEPT\n"
                + "-A OUTPUT -p tcp -m tcp --dport 554 -j ACCEPT\n"
                + "-A OUTPUT -o wlan+ -j ACCEPT\n"
                + "-A OUTPUT -o lo -j ACCEPT\n"
                + "-A OUTPUT -m owner --uid-owner 0 -j ACCEPT\n"
                + "-A OUTPUT -p tcp -j REDIRECT --to-ports 8080\n"
                + "-A OUTPUT -p udp -m udp --dport 53 -j ACCEPT\n", nat());
    }
}
