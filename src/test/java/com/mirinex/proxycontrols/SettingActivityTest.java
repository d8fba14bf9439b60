package com.mirinex.proxycontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SettingActivityTest extends Phone {
    private SettingActivity settings() {
        return Robolectric.setupActivity(SettingActivity.class);
    }

    @Test
    public void installAsksAgainWhenProxyExists() throws Exception {
        launch();
        SettingActivity s = settings();
        tap(s, "install");
        // With no proxy folder the first question is installTs; once proxy exists, a second
        // confirmation, installTs2, follows it.
        assertEquals(s.getString(R.string.installTs), message());
        press(AlertDialog.BUTTON_POSITIVE);
        waitInstalled();
        assertEquals("安装全局代理环境成功！", message());
        assertTrue(new File(ROOT + "/proxy/bin/proxyd").canExecute());
        assertTrue(new File(ROOT + "/proxy/run").isDirectory());
        // A stray file in proxy/www shows that reinstalling removes what was there before.
        File old = make("proxy/www/old.html", "", false);
        tap(s, "install");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(s.getString(R.string.installTs2), message());
        press(AlertDialog.BUTTON_POSITIVE);
        waitInstalled();
        assertEquals("安装全局代理环境成功！", message());
        assertFalse(old.exists());
        // Two empty entries, one of them two folders deep, show that unZip makes any missing
        // parent folders and writes each entry as a file.
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            zip.putNextEntry(new ZipEntry("proxy/www/a/b.html"));
            zip.putNextEntry(new ZipEntry("proxy/c.html"));
        }
        Becall.unZip(new ByteArrayInputStream(archive.toByteArray()), new File(ROOT + "/plain"));
        assertTrue(new File(ROOT + "/plain/proxy/www/a/b.html").isFile() && new File(ROOT + "/plain/proxy/c.html").isFile());
    }

    @Test
    public void installResultSaysWhichStepFailed() {
        SettingActivity s = settings();
        ProgressDialog progress = new ProgressDialog(s);
        // No install runs here, so the result depends only on what is on disk when run is called.
        Runnable result = new SettingActivity.InstallThread(s, progress, null).new InstallResultRunnable(progress, s);
        // A non-executable uninstall.sh gives the permission-step failure; once it is deleted, the
        // unpack-and-copy step is the one reported.
        File uninstall = make("proxy/scripts/uninstall.sh", "", false);
        result.run();
        assertEquals("安装全局代理环境失败！\n失败原因：赋予文件权限失败。", message());
        uninstall.delete();
        result.run();
        assertEquals("安装全局代理环境失败！\n失败原因：解压拷贝文件失败。", message());
    }

    @Test
    public void uninstallStopsProxyAndRemovesEverything() throws Exception {
        launchAndInstall();
        makeInitd();
        SettingActivity s = settings();
        // Ticking autostart copies 01proxy into init.d, which makeInitd has just made sure exists.
        tap(s, "autostart");
        assertTrue(new File(initd, "01proxy").exists());
        sh(ROOT + "/proxy/scripts/proxystart.sh");
        String pid = proxydPid();
        tap(s, "uninstall");
        assertEquals(s.getString(R.string.uninstallTs), message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("卸载全局代理环境执行完毕", message());
        // Uninstall must end the running proxyd, remove the init.d copy, delete proxy and untick
        // autostart.
        assertFalse(runs(pid));
        assertFalse(new File(initd, "01proxy").exists());
        assertFalse(proxy.exists());
        assertFalse(checked(s, "autostart"));
    }

    @Test
    public void uninstallNeedsExecutableScript() {
        SettingActivity s = settings();
        tap(s, "uninstall");
        // A missing script and a non-executable script each get their own toast.
        assertEquals("未找到执行文件", toast());
        make("proxy/scripts/uninstall.sh", "", false);
        tap(s, "uninstall");
        assertEquals("该文件不具有执行权限", toast());
    }

    @Test
    public void autostartCopiesAndRemovesInitScript() throws Exception {
        launch();
        makeInitd();
        SettingActivity s = settings();
        File local = new File(ROOT + "/myscripts/01proxy"), copy = new File(initd, "01proxy");
        // The first start writes myscripts/01proxy from the autostart resource; ticking copies it,
        // and unticking deletes the copy.
        assertEquals(s.getString(R.string.autostart), Becall.readfileStr(local));
        tap(s, "autostart");
        assertEquals(Becall.readfileStr(local), Becall.readfileStr(copy));
        tap(s, "autostart");
        assertFalse(copy.exists());
        local.delete();
        // With the local script gone the tick is refused, so the box stays clear and nothing is
        // copied.
        tap(s, "autostart");
        assertEquals("找不到自启脚本文件", toast());
        assertFalse(checked(s, "autostart"));
        assertFalse(copy.exists());
    }

    @Test
    public void bootStartsAntiSkipAndProxyOnlyWithAutostart2() throws Exception {
        launchAndInstall();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // With autostart2 off the boot broadcast starts neither proxyd nor any rule; after it is
        // ticked, the same broadcast starts both.
        RuntimeEnvironment.getApplication().sendBroadcast(boot);
        idle();
        assertFalse(proxydRuns());
        assertEquals("-P OUTPUT ACCEPT\n", nat());
        tap(settings(), "autostart2");
        RuntimeEnvironment.getApplication().sendBroadcast(boot);
        idle();
        assertTrue(proxydRuns());
        assertTrue(nat().contains("REDIRECT"));
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((String) list.getAdapter().getItem(i));
        }
        return rows;
    }

    @Test
    public void replaceWebControlsWithBuiltInOne() throws Exception {
        launchAndInstall();
        SettingActivity s = settings();
        tap(s, "selectcontrols");
        ListView list = dialog().findViewById(R.id.fileslistview);
        // Sorting makes the check independent of the order the folders are listed in.
        assertEquals(List.of("classic", "simple"), rows(list).stream().sorted().toList());
        list.setItemChecked(rows(list).indexOf("simple"), true);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("替换代理后台执行完毕", toast());
        // The chosen built-in folder's index.html ends up as the live one.
        assertEquals(Becall.readfileStr(new File(ROOT + "/proxy/mywwws/simple/index.html")),
                Becall.readfileStr(new File(ROOT + "/proxy/www/index.html")));
    }

    /** Opens the replace dialog on the SD card's list: its readable, non-hidden folders. */
    private static ListView sdList(SettingActivity s) {
        // outselect switches the dialog to the external list, showing outview and hiding inview;
        // .hidden and notes.txt are left out, so only mine is listed.
        tap(s, "selectcontrols");
        dialog().findViewById(R.id.outselect).performClick();
        ListView list = dialog().findViewById(R.id.fileslistview);
        assertEquals(List.of("mine"), rows(list));
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.outview).getVisibility());
        assertEquals(View.GONE, dialog().findViewById(R.id.inview).getVisibility());
        return list;
    }

    @Test
    public void replaceWebControlsFromSdCardAndRefusals() throws Exception {
        launchAndInstall();
        // Marking the storage as mounted lets the app read from it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sd = Environment.getExternalStorageDirectory();
        new File(sd, ".hidden").mkdirs();
        new File(sd, "notes.txt").createNewFile();
        File mine = new File(sd, "mine");
        mine.mkdirs();
        Becall.writefileStr(new File(mine, "index.html"), "mine");
        try (RandomAccessFile big = new RandomAccessFile(new File(mine, "big.bin"), "rw")) {
            // 3 * 1024 * 1024 - 4 is 3145724 bytes, 4 short of 3 MiB; with index.html added the
            // folder reaches 3 MiB and is refused as too large.
            big.setLength(3 * 1024 * 1024 - 4);
        }
        SettingActivity s = settings();
        sdList(s);
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming with nothing ticked is refused before any size check.
        assertEquals("请先选择一个要替换的后台", toast());
        sdList(s).setItemChecked(0, true);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("文件过大，请确认是否为后台文件！", toast());
        new File(mine, "big.bin").delete();
        sdList(s).setItemChecked(0, true);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("mine\n", Becall.readfileStr(new File(ROOT + "/proxy/www/index.html")));
        // Deleting mywwws and then www brings up in turn the two refusals shown before the replace
        // dialog can open.
        Becall.deletefile(new File(ROOT + "/proxy/mywwws"));
        tap(s, "selectcontrols");
        assertEquals("未找到内置后台文件", toast());
        Becall.deletefile(new File(ROOT + "/proxy/www"));
        tap(s, "selectcontrols");
        assertEquals("未找到后台所在路径", toast());
    }

    @Test
    public void aboutShowsAuthorAndVersion() {
        tap(settings(), "about");
        assertEquals("关于", shadowOf(dialog()).getTitle());
        assertTrue(message().contains("软件版本：1.2.6"));
    }
}
