/*
 * Runs a small in-app browser around one WebView: an address bar that shows the page title until
 * focused and the URL while editing, back, forward, home and search buttons, an options menu, and
 * a bookmark list kept in a private preferences file. onCreate wires each button and the address
 * bar to an inner listener class, then loads the controls URL read from default preferences as the
 * first page. The listeners reach the activity's views and preferences through the captured outer
 * instance, and most end by handing focus back to the WebView, which makes the address bar's focus
 * listener restore the title and hide the keyboard. Bookmarks are stored as a count plus indexed
 * title and address keys that the add, list and delete paths all share.
 */
package com.mirinex.proxycontrols;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import unnamed.LogCatBroadcaster;

public class WebViewActivity extends Activity {
	/**
	 * Menu item ids, consecutive from Menu.FIRST; onCreateOptionsMenu registers them and
	 * onOptionsItemSelected switches on the same values.
	 */
	private static final int addbookmarks = Menu.FIRST;
	private static final int controls = Menu.FIRST + 1;
	private static final int setting = Menu.FIRST + 2;
	private static final int out = Menu.FIRST + 3;

	/**
	 * Static, so the listeners and the bookmark click handler can reach the page directly; each
	 * onCreate overwrites it with the newest activity's view.
	 */
	public static WebView webview;

	private EditText adressbar;
	private Button gourl;
	private Button search;
	private Button goback;
	private Button goforward;
	private Button bookmarks;
	private Button gohomepage;

	private View rootlayout;
	private View buttonlayout;
	private View searchlayout;

	private InputMethodManager imm;

	private AlertDialog dialog;
	/**
	 * shp is the default preferences file read for homeurl and controlsurl; shp2 is the bookmarks
	 * file, and editor2 is the single editor that both the add and the delete paths write through.
	 */
	private SharedPreferences shp;
	private SharedPreferences shp2;
	private SharedPreferences.Editor editor2;

	public void onCreate(Bundle savedInstanceState) {
		LogCatBroadcaster.start(this);
		super.onCreate(savedInstanceState);

		// Must come before setContentView, since window features cannot be requested after content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview);

		webview = (WebView) findViewById(R.id.webview);
		adressbar = (EditText) findViewById(R.id.addressbar);
		gourl = (Button) findViewById(R.id.gourl);
		search = (Button) findViewById(R.id.search);
		goback = (Button) findViewById(R.id.goback);
		goforward = (Button) findViewById(R.id.goforward);
		bookmarks = (Button) findViewById(R.id.bookmarks);
		gohomepage = (Button) findViewById(R.id.gohomepage);
		rootlayout = findViewById(R.id.rootlayout);
		buttonlayout = findViewById(R.id.buttonlayout);
		searchlayout = findViewById(R.id.searchlayout);
		shp = PreferenceManager.getDefaultSharedPreferences(this);
		shp2 = this.getSharedPreferences("bookmarks", MODE_PRIVATE);
		editor2 = shp2.edit();

		// The keyboard has no direct open or closed callback here, so every layout pass is checked
		// to infer it from how much the root layout has shrunk.
		rootlayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new RootLayoutListener());

		ProgressBar mbar = (ProgressBar) findViewById(R.id.pb);
		imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		/* 让WebView获得焦点 */
		webview.setFocusable(true);
		webview.requestFocus();

		/* 启用支持javascript */
		webview.getSettings().setJavaScriptEnabled(true);
		// UrlWebViewClient keeps clicked links in this WebView; ProgressChromeClient drives the
		// progress bar and puts page titles in the address bar.
		webview.setWebViewClient(new UrlWebViewClient());
		webview.setWebChromeClient(new ProgressChromeClient(mbar));
		// The first page shown is the controls address from settings, or the built-in fallback
		// when that setting is empty.
		gocontrolsvoid();

		adressbar.setOnFocusChangeListener(new AddressFocusListener());
		gourl.setOnClickListener(new GoButtonListener());
		search.setOnClickListener(new SearchButtonListener());
		goback.setOnClickListener(new BackButtonListener());
		goforward.setOnClickListener(new ForwardButtonListener());
		bookmarks.setOnClickListener(new BookmarksButtonListener());
		gohomepage.setOnClickListener(new HomeButtonListener());
	}

	/* 根据根布局高度变化判断软键盘是否弹出 */
	class RootLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private final WebViewActivity activity = WebViewActivity.this;

		public void onGlobalLayout() {
			// For example, a 1920 px tall window whose root layout is 1200 px gives 720, above the
			// 100 px threshold, so the button row is hidden while the keyboard is up.
			int heightDiff = activity.rootlayout.getRootView().getHeight()
					- activity.rootlayout.getHeight();
			if (heightDiff > 100) {// 键盘显示
				activity.buttonlayout.setVisibility(View.GONE);
			} else {// 键盘释放
				activity.buttonlayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/* 监听click response */
	class UrlWebViewClient extends WebViewClient {
		private final WebViewActivity activity = WebViewActivity.this;

		/**
		 * Loading the link here and returning true keeps navigation inside the app instead of
		 * handing the URL to another browser.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	/* 监听progress事件 */
	class ProgressChromeClient extends WebChromeClient {
		private final WebViewActivity activity = WebViewActivity.this;

		private final ProgressBar progressBar;

		public void onProgressChanged(WebView view, int progress) {

			progressBar.setProgress(progress);

			// At 100 the bar hides; a later value below 100, such as 10 when the next page starts,
			// makes it visible again.
			if (progress == 100)
				progressBar.setVisibility(View.INVISIBLE);
			else if (progressBar.getVisibility() == View.INVISIBLE) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(progress);
			}

			super.onProgressChanged(view, progress);
		}

		/**
		 * 将页面标题显示在地址栏
		 */
		public void onReceivedTitle(WebView view, String title) {
			// The title replaces whatever the address bar shows; the URL only appears when the bar
			// gains focus.
			activity.adressbar.setText(title);
			super.onReceivedTitle(view, title);
		}

		ProgressChromeClient(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

	}

	class AddressFocusListener implements View.OnFocusChangeListener {
		private final WebViewActivity activity = WebViewActivity.this;

		public void onFocusChange(View v, boolean hasFocus) {

			// On focus the bar switches to edit mode: it shows the URL with everything selected,
			// relabels the go button, shows the search row and forces the keyboard open. Losing
			// focus reverses all four.
			if (hasFocus) {
				activity.adressbar.setText(webview.getUrl());
				activity.adressbar.selectAll();
				activity.gourl.setText("进入");
				activity.searchlayout.setVisibility(View.VISIBLE);
				activity.imm.showSoftInput(activity.adressbar,
						InputMethodManager.SHOW_FORCED);
			} else {
				activity.adressbar.setText(webview.getTitle());
				activity.gourl.setText("刷新");
				activity.searchlayout.setVisibility(View.GONE);
				activity.imm.hideSoftInputFromWindow(
						activity.adressbar.getWindowToken(), 0);

			}
		}
	};

	/* 地址栏的Go按钮监听器 */
	class GoButtonListener implements View.OnClickListener {
		private final WebViewActivity activity = WebViewActivity.this;
		private String urlStr;

		public void onClick(View v) {
			// The same button navigates when the bar is focused and reloads otherwise; the
			// requestFocus afterwards pulls focus off the bar, which flips it back to showing the
			// title.
			if (activity.adressbar.isFocused()) {
				urlStr = activity.adressbar.getText().toString();
				activity.gourlvoid(urlStr);
			} else {
				webview.reload();
			}
			webview.requestFocus();
		}
	}

	class SearchButtonListener implements View.OnClickListener {
		private final WebViewActivity activity = WebViewActivity.this;
		private String urlStr;

		public void onClick(View v) {
			// Uri.encode percent-escapes the typed text, so "a b" becomes "a%20b" in the query.
			urlStr = "http://wap.baidu.com/s?word="
					+ Uri.encode(activity.adressbar.getText().toString());
			webview.loadUrl(urlStr);
			webview.requestFocus();
		}
	}

	class BackButtonListener implements View.OnClickListener {
		private final WebViewActivity activity = WebViewActivity.this;

		public void onClick(View v) {

			webview.goBack();
			webview.requestFocus();
		}
	}

	class ForwardButtonListener implements View.OnClickListener {
		private final WebViewActivity activity = WebViewActivity.this;

		public void onClick(View v) {
			webview.goForward();
			webview.requestFocus();
		}
	}

	class BookmarksButtonListener implements View.OnClickListener {
		private final WebViewActivity activity = WebViewActivity.this;

		public void onClick(View v) {
			activity.getbookmarkslist(activity);
			webview.requestFocus();
		}
	}

	class HomeButtonListener implements View.OnClickListener {
		private final WebViewActivity activity = WebViewActivity.this;

		public void onClick(View v) {
			String url = "";
			url = activity.shp.getString("homeurl", "");
			activity.gourlvoid2(url, "http://wap.baidu.com");
			webview.requestFocus();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// With the address bar focused, back only returns focus to the page, which closes edit
			// mode. With the page focused it steps back through history and finishes the activity
			// once no history remains. Other keys report false.
			if (webview.isFocused()) {
				if (webview.canGoBack()) {
					webview.goBack(); // goBack()表示返回webView的上一页面
				} else {
					finish(); // 退出程序
				}
			} else {
				webview.requestFocus();
			}
			return true;
		}
		return false;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, addbookmarks, 0, "添加书签");
		menu.add(0, controls, 1, "代理后台");
		menu.add(0, setting, 2, "设置");
		menu.add(0, out, 3, "退出");
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case addbookmarks:
			addbookmarksvoid(this);
			break;
		case controls:
			gocontrolsvoid();
			webview.requestFocus();
			break;
		case setting:
			Intent intent = new Intent(this, WebSettingActivity.class);
			startActivity(intent);
			webview.requestFocus();
			break;
		case out:
			finish();
			webview.requestFocus();
			break;
		}
		return false;
	}

	public void gourlvoid(String urlstr) {

		if (!urlstr.startsWith("http://") && !urlstr.startsWith("https://")) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("http://");
			buffer.append(urlstr);
			urlstr = buffer.toString();
		}
		webview.loadUrl(urlstr);

	}

	public void gourlvoid2(String urlstr, String urlstr2) {
		// An empty stored setting falls back to urlstr2, which is loaded as given without the
		// prefix check.
		if (urlstr.equals("")) {
			urlstr = urlstr2;
		} else if (!urlstr.startsWith("http://")
				&& !urlstr.startsWith("https://")) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("http://");
			buffer.append(urlstr);
			urlstr = buffer.toString();
		}
		webview.loadUrl(urlstr);

	}

	public void gocontrolsvoid() {
		gourlvoid2(shp.getString("controlsurl", ""), "http://controls.example");
	}

	public void addbookmarksvoid(Context context) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.addbookmarks, null);
		EditText bookmarkstitle = (EditText) view
				.findViewById(R.id.addbookmarkstitle);
		EditText bookmarksadress = (EditText) view
				.findViewById(R.id.addbookmarksadress);
		// Prefills the dialog with the current page; nothing is saved until the positive button is
		// pressed.
		bookmarkstitle.setText(webview.getTitle());
		bookmarksadress.setText(webview.getUrl());
		new AlertDialog.Builder(context)
				.setTitle("添加书签")
				.setView(view)
				.setPositiveButton("确定",
						new AddBookmarkOkListener(bookmarkstitle,
								bookmarksadress))
				.setNegativeButton("取消", null).show();

	}

	class AddBookmarkOkListener implements DialogInterface.OnClickListener {
		private final WebViewActivity activity = WebViewActivity.this;
		private final EditText titleEdit;
		private final EditText addressEdit;

		public void onClick(DialogInterface dialog, int which) {
			// Appends at index size and then bumps the count. For example, with two bookmarks
			// stored the new one is written as title_2 and adress_2, and titles_size becomes 3.
			int size = shp2.getInt("titles_size", 0);

			editor2.putInt("titles_size", size + 1);
			editor2.putString("title_" + size, titleEdit.getText().toString());
			editor2.putString("adress_" + size, addressEdit.getText()
					.toString());
			editor2.commit();
		}

		AddBookmarkOkListener(EditText titleEdit, EditText addressEdit) {
			this.titleEdit = titleEdit;
			this.addressEdit = addressEdit;
		}

	}

	public void getbookmarkslist(Context context) {
		ListView bookmarkslist = new ListView(context);
		ArrayList<String> titles = new ArrayList<String>();
		ArrayList<String> adresses = new ArrayList<String>();
		// Reads keys 0 to size-1 into two parallel lists whose positions match the list rows; a
		// missing key reads as an empty string.
		int size = shp2.getInt("titles_size", 0);
		for (int i = 0; i < size; i++) {
			titles.add(shp2.getString("title_" + i, ""));
			adresses.add(shp2.getString("adress_" + i, ""));
		}
		ArrayAdapter bookmarksadapter = new ArrayAdapter(context,
				android.R.layout.simple_list_item_1, titles);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(bookmarkslist);
		bookmarkslist.setAdapter(bookmarksadapter);
		bookmarkslist.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		bookmarkslist.setOnItemClickListener(new BookmarkItemClickListener(
				adresses));
		bookmarkslist
				.setOnItemLongClickListener(new BookmarkItemLongClickListener(
						context, titles, adresses, bookmarksadapter));
		// Kept in a field so a row click can cancel this dialog before loading the chosen address.
		dialog = builder.show();

	}

	class BookmarkItemClickListener implements AdapterView.OnItemClickListener {
		private final WebViewActivity activity = WebViewActivity.this;
		private final ArrayList adresses;

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position indexes adresses directly, since both lists were filled in the same order.
			activity.dialog.cancel();
			WebViewActivity.webview.loadUrl((String) this.adresses
					.get(position));
		}

		BookmarkItemClickListener(ArrayList adresses) {
			this.adresses = adresses;
		}
	}

	class BookmarkItemLongClickListener implements
			AdapterView.OnItemLongClickListener {
		private final WebViewActivity activity = WebViewActivity.this;
		private final Context context;
		private final ArrayList titles;
		private final ArrayList adresses;
		private final ArrayAdapter bookmarksadapter;

		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			new AlertDialog.Builder(context).setMessage("删除这条书签？")
					.setPositiveButton("确定",
							new DeleteBookmarkOkListener(titles, position,
									adresses, bookmarksadapter))
					.setNegativeButton("取消", null).show();
			// Returning true consumes the long press, so the row's normal click does not also load
			// the page.
			return true;
		}

		class DeleteBookmarkOkListener implements DialogInterface.OnClickListener {
			private final BookmarkItemLongClickListener listener = BookmarkItemLongClickListener.this;
			private final ArrayList titles;
			private final int position;
			private final ArrayList adresses;
			private final ArrayAdapter bookmarksadapter;

			public void onClick(DialogInterface dialog, int which) {
				// Removes the entry from the lists the adapter shows, then clears the whole
				// bookmarks file and rewrites it from index 0. Deleting position 1 of three leaves
				// two entries saved as title_0 and title_1 with titles_size 2. When the last
				// bookmark is deleted the loop never runs, and titles_size reads back as its
				// default 0.
				this.titles.remove(position);
				this.adresses.remove(position);
				this.listener.activity.editor2.clear();
				this.listener.activity.editor2.commit();
				int size = titles.size();
				for (int j = 0; j < size; j++) {
					this.listener.activity.editor2.putInt("titles_size", size);
					this.listener.activity.editor2.putString("title_" + j,
							(String) this.titles.get(j));

					this.listener.activity.editor2.putString("adress_" + j,
							(String) this.adresses.get(j));
					this.listener.activity.editor2.commit();
				}
				// The adapter holds the titles list that was just shortened, so this redraws the
				// open dialog without the deleted row.
				this.bookmarksadapter.notifyDataSetChanged();
			}

			DeleteBookmarkOkListener(ArrayList titles, int position,
					ArrayList adresses, ArrayAdapter bookmarksadapter) {
				this.titles = titles;
				this.position = position;
				this.adresses = adresses;
				this.bookmarksadapter = bookmarksadapter;
			}

		}

		BookmarkItemLongClickListener(Context context, ArrayList titles,
				ArrayList adresses, ArrayAdapter bookmarksadapter) {
			this.context = context;
			this.titles = titles;
			this.adresses = adresses;
			this.bookmarksadapter = bookmarksadapter;
		}
	}
}
