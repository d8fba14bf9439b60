/*
 * A preferences screen that builds the root shell script at ftscriptpath from checkbox choices and
 * a chosen app list, runs it, and can show the live nat table. onCreate loads saved states into
 * the checkboxes, and two listeners keep at least one of the default and custom scripts on. Picked
 * apps go first to the uidsselectCache preferences; only the restart button's save writes the
 * script, copies that cache into uidsselect and then runs the script. The static isSelectingMain
 * flag decides which of the two lists the app picker opens from.
 */
package com.mirinex.proxycontrols;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.LogCatBroadcaster;

public class FtSettingActivity extends PreferenceActivity {

    // root路径
    private String myrootpath = "/data/data/com.mirinex.proxycontrols";
    //  防跳脚本路径
    private String ftscriptpath = myrootpath + "/myscripts/ftstart.sh";

    // 防跳脚本文件
    private File ftscriptfile = new File(ftscriptpath);


    private CheckBoxPreference defaultbodyscript, wlanout, videoout, httpsout, appout, myftscript;
    private Preference selectappout, lookftscript;
    private EditTextPreference editmyftscript;
    private Button restartft;

    /**
     * cachePrefs holds the picker's latest choice: a true Boolean per selected uid, plus
     * appnamesStr and uidsStr.
     */
    private SharedPreferences cachePrefs;
    private SharedPreferences.Editor cacheEditor;
    private SharedPreferences defaultPrefs;
    private SharedPreferences.Editor defaultEditor;
    /**
     * selectPrefs is the committed copy of the cache, refreshed only by saveftsetting.
     */
    private SharedPreferences selectPrefs;
    /**
     * Static, so it outlives the activity: set true by each onCreate and false once a pick is
     * confirmed, so later picker opens show the cached choice.
     */
    private static boolean isSelectingMain;


    public void onCreate(Bundle savedInstanceState) {

        LogCatBroadcaster.start(this);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.ftsetting);
        // restartft lives in this layout, so setContentView must come before its findViewById.
        setContentView(R.layout.set_ftsetting_main);

        /*
      默认防跳脚本
     */
        defaultbodyscript = (CheckBoxPreference) findPreference("defaultbodyscript");
        /*
      wlan放行脚本
     */
        wlanout = (CheckBoxPreference) findPreference("wlanout");
        /*
      视频放行脚本
     */
        videoout = (CheckBoxPreference) findPreference("videoout");
        /*
      https放行脚本
     */
        httpsout = (CheckBoxPreference) findPreference("httpsout");
        /*
      应用放行脚本
     */
        appout = (CheckBoxPreference) findPreference("appout");
        /*
      应用列表按钮
     */
        selectappout = findPreference("selectappout");
        /*
      自定义放行脚本
     */
        myftscript = (CheckBoxPreference) findPreference("myftscript");
        /*
      我的防跳脚本
     */
        editmyftscript = (EditTextPreference) findPreference("editmyftscript");
        /*
      查看防跳脚本
     */
        lookftscript = findPreference("lookftscript");
        /*
      重启放行和防跳按钮
     */
        restartft = (Button) findViewById(R.id.restartft);
        /*
      默认设置参数
     */
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        defaultEditor = defaultPrefs.edit();
        /*
      正式应用列表
     */
        selectPrefs = getSharedPreferences("uidsselect", MODE_PRIVATE);
        /*
      第二应用列表
     */
        cachePrefs = getSharedPreferences("uidsselectCache", MODE_PRIVATE);
        cacheEditor = cachePrefs.edit();

        // These defaults must match what saveftsetting writes: the default script is on, every
        // other option off.
        boolean isdefaultbodyscript = defaultPrefs.getBoolean("defaultbodyscript", true);
        boolean iswlanout = defaultPrefs.getBoolean("wlanout", false);
        boolean isvideoout = defaultPrefs.getBoolean("videoout", false);
        boolean ishttpsout = defaultPrefs.getBoolean("httpsout", false);
        boolean isappout = defaultPrefs.getBoolean("appout", false);
        boolean ismyftscript = defaultPrefs.getBoolean("myftscript", false);
        // The summary comes from the committed list, so a pick that was never saved is not shown
        // here.
        String appnames = selectPrefs.getString("appnamesStr", "");
        String myftscriptneirong = defaultPrefs.getString("editmyftscript", "");


        if (!appnames.equals("")) {
            selectappout.setSummary("已选择：" + appnames);

        }

        defaultbodyscript.setChecked(isdefaultbodyscript);
        wlanout.setChecked(iswlanout);
        videoout.setChecked(isvideoout);
        httpsout.setChecked(ishttpsout);
        appout.setChecked(isappout);
        myftscript.setChecked(ismyftscript);
        editmyftscript.setText(myftscriptneirong);

        // Each new screen starts the picker from the committed list.
        isSelectingMain = true;

        /*
      默认防跳脚本被更改时
     */
        defaultbodyscript.setOnPreferenceChangeListener(new DefaultBodyChangeListener());
        /*
      选择应用列表
     */
        selectappout.setOnPreferenceClickListener(new SelectAppClickListener());
        /*
      我的自定义脚本被更改时
     */
        myftscript.setOnPreferenceChangeListener(new MyFtScriptChangeListener());
        /*
      查看防跳脚本
     */
        lookftscript.setOnPreferenceClickListener(new LookFtScriptClickListener());
        /*
      重启放行和防跳
     */
        restartft.setOnClickListener(new RestartClickListener());
    }

    // 选择应用
    private void selectappoutvoid() {

        PackageManager pm = getPackageManager();
        // Labels and uids go into two lists with matching indexes; several packages can share one
        // uid.
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        final ListView lv = new ListView(this); //定义一个列表
        final ArrayList<String> appnamelist = new ArrayList<String>(); // 定义应用名集合
        final ArrayList<String> uidlist = new ArrayList<String>(); // 定义uid集合

        lv.setBackgroundColor(Color.WHITE); //设置ListView背景颜色为白色
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE); //对ListView的每个Item建立“多选框”

        int packagesize = packages.size();
        for (int i = 0; i < packagesize; i++) {
            PackageInfo packageinfo = packages.get(i);
            appnamelist.add(packageinfo.applicationInfo.loadLabel(pm).toString());
            uidlist.add(String.valueOf(packageinfo.applicationInfo.uid));

        }

        int sortnum = 0;

        // 首次进入读取正式列表，选择过后读取缓存列表
        SharedPreferences listPrefs;
        // The committed list is used until a pick is confirmed in this process, then the cache.
        if (isSelectingMain) {
            listPrefs = selectPrefs;
        } else {
            listPrefs = cachePrefs;
        }

        // Moves each selected app to the front; removing index i and inserting at 0 leaves later
        // items at their index, so none is skipped. E.g. [A,B,C] with B and C selected becomes
        // [B,A,C], then [C,B,A].
        for (int i = 0; i < packagesize; i++) {
            String packagename = appnamelist.get(i);
            String uid = uidlist.get(i);

            boolean isselect = listPrefs.getBoolean(uid, false);

            if (isselect) {

                appnamelist.remove(i);
                appnamelist.add(0, packagename);

                uidlist.remove(i);
                uidlist.add(0, uid);
                sortnum++;
            }
        }

        // The adapter shows the reordered names, so row positions line up with uidlist.
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, appnamelist));

        // The loop above put the saved selections in the first sortnum rows, so those rows are
        // checked.
        if (sortnum > 0) {

            for (int i = 0; i < sortnum; i++) {
                lv.setItemChecked(i, true);
            }

        }

        /*
      对话框
     */
        new AlertDialog.Builder(this)
                .setTitle("请选择要放行的软件")
                .setView(lv)
                .setPositiveButton("确定", new SelectAppOkListener(lv, appnamelist, uidlist))
                .setNegativeButton("取消", null).show();
    }


    // 保存防跳脚本和应用选择设置
    private void saveftsetting() {


        // Each part stays empty unless its box is checked; all are then joined in a fixed order:
        // default, custom, wlan, video, https, app uids.
        String myftscriptneirong = "";
        String uidoutneirong = "";
        String wlanoutneirong = "";
        String httpsoutneirong = "";
        String videooutneirong = "";
        String defaultbodyneirong = "";
        String appnamesStr = "";
        String neirong2 = (editmyftscript.getText());

        boolean isdefaultbodyscript = defaultbodyscript.isChecked();
        boolean iswlanout = wlanout.isChecked();
        boolean isvideoout = videoout.isChecked();
        boolean ishttpsout = httpsout.isChecked();
        boolean isappout = appout.isChecked();
        boolean ismyftscript = myftscript.isChecked();




        if (isdefaultbodyscript) {
            defaultbodyneirong = getString(R.string.ftscript);
        }
        if (iswlanout) {
            wlanoutneirong = getString(R.string.wlanout);
        }
        if (isvideoout) {
            videooutneirong = getString(R.string.videoout);
        }
        if (ishttpsout) {
            httpsoutneirong = getString(R.string.httpsout);
        }
        if (isappout) {

            // The cache is read because this save is what commits it; e.g. uidsStr "10061 10075"
            // gives a loop that inserts one nat OUTPUT ACCEPT rule per uid at the top of the
            // chain.
            String uidsStr = cachePrefs.getString("uidsStr", "");
            if (!uidsStr.equals("")) {
                uidoutneirong = "for UID in " + uidsStr + "\n" +
                        "do" + "\n" +
                        "iptables -t nat -I OUTPUT -m owner --uid-owner $UID -j ACCEPT" + "\n" +
                        "done" + "\n";

            }

        }

        if (ismyftscript) {
            // Custom text is added only when non-empty, with a newline so the next part starts on
            // its own line.
            if (!neirong2.equals("")) {
                myftscriptneirong = neirong2 + "\n";
            }


        }

        /*
          保存防跳设置
         */
        defaultEditor.putBoolean("defaultbodyscript", isdefaultbodyscript);
        defaultEditor.putBoolean("wlanout", iswlanout);
        defaultEditor.putBoolean("videoout", isvideoout);
        defaultEditor.putBoolean("httpsout", ishttpsout);
        defaultEditor.putBoolean("appout", isappout);
        defaultEditor.putBoolean("myftscript", ismyftscript);
        defaultEditor.putString("editmyftscript", neirong2);
        // commit writes synchronously, before the script file is written.
        defaultEditor.commit();
        /*
          写入防跳脚本
         */
        String ftscriptneirong = defaultbodyneirong + myftscriptneirong + wlanoutneirong + videooutneirong
                + httpsoutneirong + uidoutneirong;
        // The file is overwritten whole; with every box off it becomes empty.
        Becall.writefileStr(ftscriptfile, ftscriptneirong);

        /*
          保存完更新应用列表选择状态
         */

        appnamesStr = cachePrefs.getString("appnamesStr", "");
        // The summary is shown before the copy below because it reads the cache, which already
        // holds the value being committed.
        if (!appnamesStr.equals("")) {
            selectappout.setSummary("已选择：" + appnamesStr);
        } else {
            selectappout.setSummary("未选择任何软件");
        }
        // Copies the cache list into the committed list through its editor, so the next onCreate
        // and first list open in this process see this selection too.
        SharedPreferences.Editor selectEditor = selectPrefs.edit().clear();
        for (Map.Entry<String, ?> entry : cachePrefs.getAll().entrySet()) {
            // The cache holds only Boolean uid flags and the two String keys, so every non-Boolean
            // value is a String.
            if (entry.getValue() instanceof Boolean) {
                selectEditor.putBoolean(entry.getKey(), (Boolean) entry.getValue());
            } else {
                selectEditor.putString(entry.getKey(), (String) entry.getValue());
            }
        }
        selectEditor.commit();
    }


    /*
      默认防跳脚本被更改时
     */
    private class DefaultBodyChangeListener implements Preference.OnPreferenceChangeListener {
        final private FtSettingActivity fta = FtSettingActivity.this;

        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Returning false cancels the change, so the default script can be toggled only while
            // the custom script is checked.
            if (!fta.myftscript.isChecked()) {
                Toast.makeText(fta, "当前情况不允许取消选中", Toast.LENGTH_SHORT).show();
                return false;
            }
            // 这里只用到myftscript的状态
            return true;
        }
    }


    /*
      选择应用
     */
    private class SelectAppClickListener implements Preference.OnPreferenceClickListener {
        final private FtSettingActivity fta = FtSettingActivity.this;

        public boolean onPreferenceClick(Preference preference) {
            fta.selectappoutvoid();
            // Returning false leaves the preference's own click handling in place after the picker
            // opens.
            return false;
        }
    }

    /*
      自定义脚本被取消时重新选中默认防跳脚本
     */
    private class MyFtScriptChangeListener implements Preference.OnPreferenceChangeListener {
        final private FtSettingActivity fta = FtSettingActivity.this;

        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Unchecking the custom script turns the default script back on; setChecked does not
            // call DefaultBodyChangeListener, so that listener cannot block it.
            if (!(Boolean) newValue) {
                fta.defaultbodyscript.setChecked(true);

            }
            return true;
        }
    }

    /*
      查看防跳脚本
     */
    private class LookFtScriptClickListener implements Preference.OnPreferenceClickListener {
        final private FtSettingActivity fta = FtSettingActivity.this;

        public boolean onPreferenceClick(Preference preference) {
            // Shows the file as last saved, which can differ from the current checkboxes until
            // restart is pressed.
            String ftscriptneirong = Becall.readfileStr(ftscriptfile);
            new AlertDialog.Builder(fta)
                    .setTitle("当前防跳脚本")
                    .setMessage(ftscriptneirong)
                    .setPositiveButton("运行详情", new RunDetailsClickListener("iptables -nL -t nat"))
                    .setNegativeButton("关闭窗口", null).show();
            return false;
        }


        private class RunDetailsClickListener implements DialogInterface.OnClickListener {
            final private LookFtScriptClickListener lfc = LookFtScriptClickListener.this;
            private final String lookiptablesStr;

            RunDetailsClickListener(String lookiptablesStr) {
                this.lookiptablesStr = lookiptablesStr;
            }

            public void onClick(DialogInterface dialog, int which) {
                // The trailing newline makes the shell run the query; a null result, when su could
                // not start, gives a dialog with no message.
                String iptablemessage = Becall.runsugetmessage(lfc.fta, lookiptablesStr + "\n");
                Becall.AlertDialog(lfc.fta, "当前iptables规则", iptablemessage, true);

            }

        }


    }


    /*
      重启放行和防跳
     */
    private class RestartClickListener implements View.OnClickListener {
        final private FtSettingActivity fta = FtSettingActivity.this;

        public void onClick(View v) {

            // Saving first means the script run next matches the current choices and the committed
            // list matches the cache.
            saveftsetting();


            String cmdStr = fta.ftscriptpath + "\n";
            // runsu waits for the script to exit before the confirmation dialog is shown.
            Becall.runsu(cmdStr);
            Becall.AlertDialog(fta, "提示", "新防跳设置已保存并生效", true);
        }


    }


    /*
      点击选择应用列表的确认选择
     */
    private class SelectAppOkListener implements DialogInterface.OnClickListener {
        final private FtSettingActivity fta = FtSettingActivity.this;
        private final ListView listview;
        /**
         * These are the reordered lists from selectappoutvoid, so a row position indexes both.
         */
        private final ArrayList appnamelist;
        private final ArrayList uidlist;

        SelectAppOkListener(ListView lv, ArrayList AppNamelist, ArrayList uidlist) {
            listview = lv;
            appnamelist = AppNamelist;
            this.uidlist = uidlist;

        }

        public void onClick(DialogInterface dialog, int which) {
            String uids = "";
            String appnames = "";

            // 获得所有选中项的id
            long[] checkedids = listview.getCheckItemIds();

            // The cache is emptied first so apps left unchecked lose their uid flag.
            fta.cacheEditor.clear();
            fta.cacheEditor.commit();

            int arrylong = checkedids.length;
            if (arrylong > 0) {
                String names = "";
                String id = "";

                for (int i = 0; i < arrylong; i++) {
                    int thisid = (int) checkedids[i];
                    String appname = (String) appnamelist.get(thisid);
                    String uid = (String) uidlist.get(thisid);
                    fta.cacheEditor.putBoolean(uid, true);

                    names = names + appname + "、";
                    id = id + uid + " ";

                }


                // Drops the trailing separator; e.g. checked uids 10061 and 10075 give uidsStr
                // "10061 10075".
                appnames = names.substring(0, names.length() - 1);
                uids = id.substring(0, id.length() - 1);
            }


            // With nothing checked both strings are stored empty, which saveftsetting treats as no
            // app rules.
            fta.cacheEditor.putString("appnamesStr", appnames);
            fta.cacheEditor.putString("uidsStr", uids);
            fta.cacheEditor.commit();
            // From now on the picker reopens from the cache, which keeps this pick even if it is
            // never saved.
            FtSettingActivity.isSelectingMain = false;

        }


    }

}
