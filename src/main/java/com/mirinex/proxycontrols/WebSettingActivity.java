/*
 * Shows the web settings screen from R.xml.websetting, whose clearwebdata preference asks for
 * confirmation and then clears the cache of the WebView held in WebViewActivity.webview.
 */
package com.mirinex.proxycontrols;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import unnamed.LogCatBroadcaster;

public class WebSettingActivity extends PreferenceActivity {
	private Preference webcleardata;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogCatBroadcaster.start(this); // 开始监视日志文件
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.websetting);
		webcleardata = this.findPreference("clearwebdata");
		webcleardata
				.setOnPreferenceClickListener(new ClearDataClickListener());
	}

	class ClearDataClickListener implements Preference.OnPreferenceClickListener {
		private final WebSettingActivity activity = WebSettingActivity.this;

		@Override
		public boolean onPreferenceClick(Preference webcleardata) {
			new AlertDialog.Builder(activity).setMessage("确认清除？")
					.setPositiveButton("确定", new ClearConfirmListener())
					.setNegativeButton("取消", null).show();
			// Returning false reports the click as unhandled; the confirmation dialog has already
			// been shown.
			return false;
		}

		class ClearConfirmListener implements DialogInterface.OnClickListener {
			private final ClearDataClickListener clickListener = ClearDataClickListener.this;

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Requires WebViewActivity.webview to be set; clearCache(true) removes cached
				// files on disk as well as in memory.
				WebViewActivity.webview.clearCache(true);
				Toast.makeText(clickListener.activity, "浏览器缓存已清除",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
