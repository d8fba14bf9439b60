/*
 * Checks the main screen against the shell. The first start writes ftstart.sh and asks whether to
 * install, and the buttons open the other screens or start and stop the proxy and the anti-skip
 * rules. Each action is refused with a toast when a script it needs is missing or not executable.
 * Tests that need the proxy go through launchAndInstall, and results are read from toasts,
 * dialogs, proxyd's pid file and the nat OUTPUT chain.
 */
package com.mirinex.proxycontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;

import java.io.File;

public class MainActivityTest extends Phone {
    @Test
    public void firstStartWritesScriptAndAsksToInstall() throws Exception {
        MainActivity main = launch();
        // launch has already waited for ftstart.sh to become executable, so its content and its
        // mode can both be checked at once.
        assertEquals(main.getString(R.string.ftscript), Becall.readfileStr(ftstart));
        assertTrue(ftstart.canExecute());
        assertEquals(main.getString(R.string.installTsFirst), message());
        // Declining closes the question without unpacking anything, so the proxy folder is never
        // made.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertFalse(proxy.exists());
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        MainActivity main = launch();
        // Each button is paired by index with the screen it is expected to start.
        int[] buttons = {R.id.ftsetting, R.id.setting, R.id.intocontrols};
        Class<?>[] screens = {FtSettingActivity.class, SettingActivity.class, WebViewActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Without ftstart.sh the anti-skip settings button starts nothing and shows the
        // filenofound toast instead.
        ftstart.delete();
        main.findViewById(R.id.ftsetting).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.filenofound), toast());
    }

    @Test
    public void installNowFromFirstStart() throws Exception {
        launchAndInstall();
        assertEquals("安装全局代理环境成功！", message());
        assertTrue(new File(ROOT + "/proxy/scripts/proxystart.sh").canExecute());
    }

    @Test
    public void statusJoinsProxyStateAndRules() throws Exception {
        MainActivity main = launchAndInstall();
        main.findViewById(R.id.proxyftstart).performClick();
        main.findViewById(R.id.proxystatus).performClick();
        assertEquals("当前代理环境状态", shadowOf(dialog()).getTitle());
        // The status text puts the pid from the pid file in front of the current rules.
        assertTrue(message(), message().matches("(?s)代理服务：运行中（pid " + proxydPid() + "）\n当前防跳规则：\n.*REDIRECT.*8080.*"));
    }

    @Test
    public void statusSaysWhenScriptMissingOrNotExecutable() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.proxystatus).performClick();
        assertTrue(message().startsWith(main.getString(R.string.proxynofound) + "当前防跳规则："));
        make("proxy/scripts/proxystatus.sh", "echo x", false);
        main.findViewById(R.id.proxystatus).performClick();
        assertTrue(message().startsWith(main.getString(R.string.proxynoExecute) + "当前防跳规则："));
    }

    @Test
    public void startProxyWithAntiSkip() throws Exception {
        MainActivity main = launchAndInstall();
        main.findViewById(R.id.proxyftstart).performClick();
        assertEquals("全局代理+防跳 已启动", toast());
        assertTrue(proxydRuns());
        assertTrue(nat().contains("-A OUTPUT -p tcp -j REDIRECT --to-ports 8080"));
    }

    @Test
    public void stopProxyWithAntiSkip() throws Exception {
        MainActivity main = launchAndInstall();
        // Both scripts run in one shell call, one per line, which gives the stop button a live
        // proxyd and a REDIRECT rule to remove.
        sh(ftstart + "\n" + ROOT + "/proxy/scripts/proxystart.sh");
        String pid = proxydPid();
        main.findViewById(R.id.proxyftstop).performClick();
        assertEquals("全局代理+防跳 已关闭", toast());
        // runs counts a zombie as stopped, so a proxyd that has ended but not been reaped still
        // passes this check.
        assertFalse(runs(pid));
        assertEquals("-P OUTPUT ACCEPT\n", nat());
    }

    @Test
    public void startAndStopBothNeedTheirScripts() throws Exception {
        MainActivity main = launch();
        String nofound = main.getString(R.string.filenofound), noExecute = main.getString(R.string.filenoExecute);
        // proxystop.sh doesn't exist yet, so stopping is refused as not found.
        main.findViewById(R.id.proxyftstop).performClick();
        assertEquals(nofound, toast());
        ftstart.delete();
        main.findViewById(R.id.proxyftstart).performClick();
        assertEquals(nofound, toast());
        // With an executable proxystart.sh but no ftstart.sh, starting is still refused as not
        // found, so starting needs both files.
        make("proxy/scripts/proxystart.sh", "", true);
        main.findViewById(R.id.proxyftstart).performClick();
        assertEquals(nofound, toast());
        // Once both files exist but proxystart.sh isn't executable, the refusal turns into
        // noExecute.
        make("myscripts/ftstart.sh", "", true);
        make("proxy/scripts/proxystart.sh", "", false);
        main.findViewById(R.id.proxyftstart).performClick();
        assertEquals(noExecute, toast());
        make("proxy/scripts/proxystop.sh", "", false);
        main.findViewById(R.id.proxyftstop).performClick();
        assertEquals(noExecute, toast());
        // None of the refused taps ran a script, so no REDIRECT rule was ever added.
        assertFalse(nat().contains("REDIRECT"));
    }

    @Test
    public void startAntiSkip() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.ftstart).performClick();
        assertEquals("防跳 已启动", toast());
        // Anti-skip alone accepts loopback and uid 0 ahead of redirecting the remaining TCP to
        // port 8080.
        assertEquals("-P OUTPUT ACCEPT\n-A OUTPUT -o lo -j ACCEPT\n-A OUTPUT -m owner --uid-owner 0 -j ACCEPT\n"
                + "-A OUTPUT -p tcp -j REDIRECT --to-ports 8080\n", nat());
    }

    @Test
    public void stopAntiSkip() throws Exception {
        MainActivity main = launch();
        sh(ftstart.getPath());
        main.findViewById(R.id.ftstop).performClick();
        assertEquals("防跳 已关闭", toast());
        assertEquals("-P OUTPUT ACCEPT\n", nat());
    }

    @Test
    public void startAntiSkipNeedsItsScript() throws Exception {
        MainActivity main = launch();
        // Passing false for ownerOnly clears the execute bit for everyone, so the first tap is
        // refused with noExecute, and after the delete the refusal is filenofound.
        ftstart.setExecutable(false, false);
        main.findViewById(R.id.ftstart).performClick();
        assertEquals(main.getString(R.string.filenoExecute), toast());
        ftstart.delete();
        main.findViewById(R.id.ftstart).performClick();
        assertEquals(main.getString(R.string.filenofound), toast());
        assertEquals("-P OUTPUT ACCEPT\n", nat());
    }
}
