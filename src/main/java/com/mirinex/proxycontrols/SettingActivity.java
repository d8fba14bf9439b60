/*
 * Builds a settings screen from R.xml.setting and wires its five preferences to listeners that
 * install or uninstall the proxy environment, toggle a boot-time script, swap the proxy's web back
 * end and show an about box. Install runs on InstallThread: it deletes the proxy directory,
 * unpacks the bundled install.zip under the app's data directory, runs the install script, then
 * posts a result dialog back through a Handler made on the calling thread. The back-end picker
 * fills the static items and paths lists in step, so one list position indexes both, and
 * replacevoid copies the chosen folder over the www directory.
 */
package com.mirinex.proxycontrols;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import unnamed.LogCatBroadcaster;

public class SettingActivity extends PreferenceActivity {
	private Preference install;
	private Preference uninstall;
	private Preference selectcontrols;
	private CheckBoxPreference autostart;
	private Preference about;
	private final static String myrootpath = "/data/data/com.mirinex.proxycontrols";
	private final static String proxypath = myrootpath + "/proxy";
	private final static String installpath = myrootpath
			+ "/proxy/scripts/install.sh";
	private final static String uninstallpath = myrootpath
			+ "/proxy/scripts/uninstall.sh";
	/**
	 * Local copy of the boot script; AutostartChangeListener copies it into /system/etc/init.d
	 * when autostart is ticked.
	 */
	private String autostartpath = myrootpath + "/myscripts/01proxy";
	private final static File myrootfile = new File(myrootpath);
	private final static File proxyfile = new File(proxypath);
	private final static File installfile = new File(installpath);
	private final static File uninstallfile = new File(uninstallpath);
	/**
	 * Prefixed to every command that changes /system, so the partition is remounted writable
	 * before the cp or rm that follows it.
	 */
	private String mountStr = "mount -o remount,rw /dev/block/mtdblock3 /system\n";
	private File autostartfile = new File(autostartpath);

	private String abouttext = "软件作者：林青\n软件版本：1.2.6\n\n感谢您的使用，谢勿用于非法用途，谢谢！";

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogCatBroadcaster.start(this); // 开始监视日志文件
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
		install = this.findPreference("install");
		uninstall = this.findPreference("uninstall");
		autostart = (CheckBoxPreference) this.findPreference("autostart");
		selectcontrols = this.findPreference("selectcontrols");
		about = this.findPreference("about");
		// The script is written only when the file is missing, so a device that already has it
		// keeps its old contents even if R.string.autostart changes.
		if (!autostartfile.exists()) {
			try {
				// A failed create is ignored and the write below is still attempted.
				autostartfile.createNewFile();
			} catch (IOException e) {

			}
			Becall.writefileStr(autostartfile, getString(R.string.autostart));
			Becall.chmodfile(autostartfile);
		}
		install.setOnPreferenceClickListener(new InstallClickListener());
		uninstall.setOnPreferenceClickListener(new UninstallClickListener());
		autostart.setOnPreferenceChangeListener(new AutostartChangeListener());
		selectcontrols
				.setOnPreferenceClickListener(new SelectControlsClickListener());
		about.setOnPreferenceClickListener(new AboutClickListener());
	}

	/**
	 * items holds display names and paths the full paths at the same indexes; the picker's adapter
	 * is backed by the items list itself, so while the dialog is open both lists are cleared and
	 * refilled in place, never reassigned.
	 */
	private static ArrayList<String> paths;
	private static ArrayList<String> items;

	class InstallClickListener implements Preference.OnPreferenceClickListener {
		private final SettingActivity activity = SettingActivity.this;

		private ProgressDialog pbarDialog;

		@Override
		public boolean onPreferenceClick(Preference install) {
			// The first confirmation only leads to InstallConfirmListener, which may ask a second
			// time before installing.
			new AlertDialog.Builder(activity).setTitle("安装提示")
					.setMessage(R.string.installTs)
					.setPositiveButton("确定", new InstallConfirmListener())
					.setNegativeButton("取消", null).show();
			return true;
		}

		class InstallConfirmListener implements
				android.content.DialogInterface.OnClickListener {
			private final InstallClickListener clickListener = InstallClickListener.this;

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An existing proxy directory gets a second warning, because InstallThread deletes
				// it before unpacking.
				if (proxyfile.exists()) {
					new AlertDialog.Builder(clickListener.activity)
							.setTitle("安装提示")
							.setMessage(R.string.installTs2)
							.setPositiveButton("确定",
									new InstallProxyConfirmListener())
							.setNegativeButton("取消", null).show();
				} else {
					installproxy(clickListener.activity);
				}
			}

			class InstallProxyConfirmListener implements
					android.content.DialogInterface.OnClickListener {
				private final InstallConfirmListener confirmListener = InstallConfirmListener.this;

				@Override
				public void onClick(DialogInterface dialog, int which) {
					installproxy(confirmListener.clickListener.activity);
				}
			}
		}

	}

	class UninstallClickListener implements Preference.OnPreferenceClickListener {
		private final SettingActivity activity = SettingActivity.this;

		@Override
		public boolean onPreferenceClick(Preference uninstall) {
			// The uninstall dialog is offered only when the script both exists and is executable;
			// otherwise a toast names which check failed.
			if (uninstallfile.exists()) {
				if (uninstallfile.canExecute()) {
					new AlertDialog.Builder(activity).setTitle("卸载提示")
							.setMessage(R.string.uninstallTs)
							.setPositiveButton("确定", new UninstallConfirmListener())
							.setNegativeButton("取消", null).show();
				} else {
					Toast.makeText(activity, "该文件不具有执行权限", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(activity, "未找到执行文件", Toast.LENGTH_SHORT)
						.show();
			}
			return true;
		}

		class UninstallConfirmListener implements
				android.content.DialogInterface.OnClickListener {
			private final UninstallClickListener clickListener = UninstallClickListener.this;

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The trailing newline ends the command line handed to Becall.runsu.
				Becall.runsu(uninstallpath + "\n");
				// setChecked changes the stored state without calling AutostartChangeListener, so
				// no init.d command runs from this line.
				clickListener.activity.autostart.setChecked(false);
				Becall.AlertDialog(clickListener.activity, "提示", "卸载全局代理环境执行完毕", true);
			}
		}

	}

	class AutostartChangeListener implements Preference.OnPreferenceChangeListener {
		private final SettingActivity activity = SettingActivity.this;

		@Override
		public boolean onPreferenceChange(Preference autostart, Object newValue) {
			// For example this yields the mount line followed by "cp -f
			// /data/data/com.mirinex.proxycontrols/myscripts/01proxy /system/etc/init.d".
			String autostartCmd = mountStr + "cp -f " + autostartpath
					+ " /system/etc/init.d\n";
			String rmcmd = mountStr + "rm /system/etc/init.d/01proxy\n";
			if ((Boolean) newValue) {// 勾选
				if (!autostartfile.exists()) {
					Toast.makeText(activity, "找不到自启脚本文件", Toast.LENGTH_SHORT)
							.show();
					// Returning false rejects the change, so the checkbox stays unticked when
					// there is no script to copy.
					return false;
				}
				Becall.runsu(autostartCmd);
			} else {// 取消勾选
				Becall.runsu(rmcmd);
			}
			// The new value is accepted whatever the command's outcome, since runsu's result is
			// not checked.
			return true;
		}
	}

	class SelectControlsClickListener implements Preference.OnPreferenceClickListener {
		private final SettingActivity activity = SettingActivity.this;

		private File mywwwfile = new File(
				"/data/data/com.mirinex.proxycontrols/proxy/www");

		@SuppressWarnings("deprecation")
		@Override
		public boolean onPreferenceClick(Preference selectcontrols) {
			// www is the directory that gets replaced; without it the picker is not shown at all.
			if (mywwwfile.exists()) {

				View selectcontrolsView = LayoutInflater.from(activity)
						.inflate(R.layout.selectcontrols, (ViewGroup) null);
				final ListView fileslistview = (ListView) selectcontrolsView
						.findViewById(R.id.fileslistview);
				final Button inbutton = (Button) selectcontrolsView
						.findViewById(R.id.inselect);
				final Button outbutton = (Button) selectcontrolsView
						.findViewById(R.id.outselect);

				final View inview = selectcontrolsView.findViewById(R.id.inview);
				final View outview = selectcontrolsView
						.findViewById(R.id.outview);

				// Fresh lists are made each time the dialog opens, before the adapter below is
				// bound to them.
				items = new ArrayList<String>();
				paths = new ArrayList<String>();

				final File mywwwsfile = new File(
						"/data/data/com.mirinex.proxycontrols/proxy/mywwws");
				// The dialog opens showing the built-in back ends under mywwws.
				if (mywwwsfile.exists()) {
					getfilelist(mywwwsfile);
				} else {
					Toast.makeText(activity, "未找到内置后台文件", Toast.LENGTH_SHORT)
							.show();
				}
				final ArrayAdapter<String> filesadapter = new ArrayAdapter<String>(
						activity, android.R.layout.simple_list_item_single_choice,
						items);
				fileslistview.setAdapter(filesadapter);
				fileslistview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				inbutton.setOnClickListener(new InSelectClickListener(inbutton,
						mywwwsfile, filesadapter, fileslistview, outview, inview));
				outbutton.setOnClickListener(new OutSelectClickListener(
						outbutton, filesadapter, fileslistview, inview, outview));
				final File outfile = mywwwfile;
				new AlertDialog.Builder(activity).setTitle("请选择要替换的后台")
						.setView(selectcontrolsView)
						.setPositiveButton("确定",
								new ReplaceConfirmListener(fileslistview, outfile))
						.setNegativeButton("取消", null).show();

			} else {
				Toast.makeText(activity, "未找到后台所在路径", Toast.LENGTH_SHORT).show();
			}
			return true;
		}

		class InSelectClickListener implements View.OnClickListener {

			private final SelectControlsClickListener clickListener = SelectControlsClickListener.this;

			private final Button inselect;
			private final File listfile;
			private final ArrayAdapter filesadapter;
			private final ListView listview;
			private final View outview;
			private final View inview;

			InSelectClickListener(Button inselect, File file,
					ArrayAdapter filesadapter, ListView listview, View outview,
					View inview) {
				this.inselect = inselect;
				this.listfile = file;
				this.filesadapter = filesadapter;
				this.listview = listview;
				this.outview = outview;
				this.inview = inview;
			}

			@Override
			public void onClick(View arg0) {
				// Reloads only when the button does not hold focus; clearing in place keeps the
				// list the adapter already wraps.
				if (!this.inselect.isFocused()) {
					items.clear();
					paths.clear();
					if (this.listfile.exists()) {
						this.clickListener.activity.getfilelist(this.listfile);
					} else {
						Toast.makeText(this.clickListener.activity, "未找到内置后台文件",
								Toast.LENGTH_SHORT).show();
					}
					this.filesadapter.notifyDataSetChanged();
					// Clearing the choice keeps a position picked in the old list from pointing
					// into the new one.
					this.listview.clearChoices();
					// inview and outview are toggled to show which source, built-in or SD card, is
					// listed.
					this.outview.setVisibility(View.GONE);
					this.inview.setVisibility(View.VISIBLE);
				}
			}
		}

		class OutSelectClickListener implements View.OnClickListener {

			private final SelectControlsClickListener clickListener = SelectControlsClickListener.this;

			private final Button outselect;
			private final ArrayAdapter filesadapter;
			private final ListView listview;
			private final View inview;
			private final View outview;

			OutSelectClickListener(Button outselect, ArrayAdapter filesadapter,
					ListView listview, View inview, View outview) {
				this.outselect = outselect;
				this.filesadapter = filesadapter;
				this.listview = listview;
				this.inview = inview;
				this.outview = outview;
			}

			@Override
			public void onClick(View arg0) {
				if (!this.outselect.isFocused()) {
					items.clear();
					paths.clear();
					// With no SD path the lists stay empty after the clear above, so the picker
					// shows nothing.
					String sdcardpath = Becall.getSDPath();
					File usbfile;
					if (sdcardpath != null) {
						usbfile = new File(sdcardpath);
						this.clickListener.activity.getfilelist(usbfile);
					} else {
						Toast.makeText(this.clickListener.activity, "未找到SD卡",
								Toast.LENGTH_SHORT).show();
					}
					filesadapter.notifyDataSetChanged();
					listview.clearChoices();
					this.inview.setVisibility(View.GONE);
					this.outview.setVisibility(View.VISIBLE);
				}
			}
		}

		class ReplaceConfirmListener implements
				android.content.DialogInterface.OnClickListener {
			private final SelectControlsClickListener clickListener = SelectControlsClickListener.this;

			private final ListView listview;

			private final File outfile;

			ReplaceConfirmListener(ListView listview, File outfile) {
				this.listview = listview;
				this.outfile = outfile;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ArrayAdapter returns an item's position as its id, so the first checked id
				// indexes paths directly.
				long[] selects = this.listview.getCheckItemIds();
				if (selects.length > 0) {
					int selectpos = (int) selects[0];
					String selectstr = paths.get(selectpos);
					File myfile = new File(selectstr);
					this.clickListener.activity.replacevoid(
							this.clickListener.activity, myfile, this.outfile);
				} else {
					Toast.makeText(this.clickListener.activity, "请先选择一个要替换的后台",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	class AboutClickListener implements Preference.OnPreferenceClickListener {
		private final SettingActivity activity = SettingActivity.this;

		@Override
		public boolean onPreferenceClick(Preference about) {
			Becall.AlertDialog(activity, "关于", abouttext, true);
			return true;
		}
	}

	public void replacevoid(Context cd, File file1, File file2) {
		// Sources of 3 * 1024 * 1024 = 3145728 bytes or more are refused as unlikely to be a back
		// end.
		if (Becall.getfilesize(file1) < 3 * 1024 * 1024) {
			// Every entry in the target is deleted first, then each top-level entry of the source
			// is copied into it, so nothing from the old back end is left behind.
			File[] list21 = file2.listFiles();
			for (int w = 0; w < list21.length; w++) {
				Becall.deletefile(list21[w]);
			}
			File[] list2 = file1.listFiles();

			for (int v = 0; v < list2.length; v++) {
				Becall.copyfiles(list2[v], file2);
			}
			Becall.chmodfile(file2);
			Toast.makeText(cd, "替换代理后台执行完毕", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(cd, "文件过大，请确认是否为后台文件！", Toast.LENGTH_LONG)
					.show();
		}
	}

	// 获取文件夹列表
	public void getfilelist(File file) {
		// 取得目录里的所有file文件
		File[] files = file.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file1 = files[i];
			// The non-short-circuit & evaluates all three checks, giving the same result as &&.
			if (file1.isDirectory() & file1.canRead() & !file1.isHidden()) {
				String name = file1.getName();
				String filePath = file1.getPath();
				items.add(name);
				paths.add(filePath);
			}
		}
	}

	/**
	 * Fills the same shared lists, but with regular files whose path ends in ".zip", a
	 * case-sensitive match.
	 */
	public static void getzipfilelist(File file) {
		// 取得目录里的所有file文件
		File[] files = file.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file1 = files[i];
			if (file1.isFile() & file1.getPath().endsWith(".zip")) {
				String name = file1.getName();
				String filePath = file1.getPath();
				items.add(name);
				paths.add(filePath);
			}
		}
	}

	/**
	 * The Handler is bound to the calling thread's looper, so this must run on the UI thread for
	 * the result dialog to post back there.
	 */
	public static void installproxy(final Context context) {
		final ProgressDialog pbarDialog = new ProgressDialog(context);
		pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的形式为圆形转动的进度条
		pbarDialog.setMessage("正在安装，请稍候…");
		pbarDialog.setIndeterminate(false);
		// Not cancelable, so the spinner stays until InstallResultRunnable cancels it.
		pbarDialog.setCancelable(false);
		pbarDialog.show();
		Handler handler = new Handler();
		new InstallThread(context, pbarDialog, handler).start();
	}

	static class InstallThread extends Thread {
		private final Context context;
		private final ProgressDialog dialog;
		private final Handler handler;

		InstallThread(Context context, ProgressDialog dialog, Handler handler) {
			this.context = context;
			this.dialog = dialog;
			this.handler = handler;
		}

		@Override
		public void run() {
			// The old proxy directory is removed so the unpacked tree starts empty.
			if (proxyfile.exists())
				Becall.deletefile(proxyfile);
			InputStream instream = null;
			try {
				instream = context.getAssets().open("install.zip");
			} catch (IOException e1) {

			}
			Becall.unZip(instream, myrootfile);// 解压拷贝资产
			Becall.chmodfile(proxyfile);
			// The install script runs only if unpacking produced it.
			if (installfile.exists()) {
				Becall.runsu(installpath + "\n");
			}
			InstallResultRunnable result = new InstallResultRunnable(dialog,
					context);
			// The outcome dialog is posted to the handler's thread, since dialogs cannot be shown
			// from this worker thread.
			handler.post(result);
		}

		class InstallResultRunnable implements Runnable {
			private final ProgressDialog dialog;
			private final Context context;

			InstallResultRunnable(ProgressDialog dialog, Context context) {
				this.dialog = dialog;
				this.context = context;
			}

			@Override
			public void run() {
				dialog.cancel();
				// Success is judged from the uninstall script: present and executable means
				// unpacking and chmod both worked; present but not executable means chmod failed;
				// absent means unpacking failed.
				if (uninstallfile.exists()) {
					if (uninstallfile.canExecute()) {
						Becall.AlertDialog(context, "提示", "安装全局代理环境成功！",
								true);
					} else {
						Becall.AlertDialog(context, "提示",
								"安装全局代理环境失败！\n失败原因：赋予文件权限失败。",
								true);
					}
				} else {
					Becall.AlertDialog(context, "提示",
							"安装全局代理环境失败！\n失败原因：解压拷贝文件失败。",
							true);
				}
			}
		}
	}
}
