/*
 * Tests the built-in browser that opens the proxy's web controls. WebViewActivity keeps its
 * WebView in a static field, and ShadowWebView is used to read the loaded URLs, the history, the
 * reloads and the cache clears. Whether the address bar has focus decides whether the button
 * beside it loads or reloads, and whether the search row shows. The page addresses come from the
 * controlsurl and homeurl preferences, set through WebSettingActivity. Bookmarks live in the
 * bookmarks shared preferences as indexed title and adress keys, with titles_size as the count.
 */
package com.mirinex.proxycontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.EditTextPreference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

public class WebViewActivityTest extends Phone {
    /** Opens the web controls from the main screen's button. */
    private static WebViewActivity web() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.intocontrols).performClick();
        // The browser is built from the very intent the main button started.
        return Robolectric.buildActivity(WebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static ShadowWebView page() {
        return shadowOf(WebViewActivity.webview);
    }

    /** Gives the page focus as a tap on it does: Robolectric's WebView has no engine to take it. */
    private static void focusPage() throws Exception {
        // Focus moves off the address bar, which switches the bar's button and the search row.
        Method gain = View.class.getDeclaredMethod("handleFocusGainInternal", int.class, Rect.class);
        gain.setAccessible(true);
        gain.invoke(WebViewActivity.webview, View.FOCUS_DOWN, null);
    }

    private static void set(String key, String value) {
        // The text is stored when it is set, so a browser opened afterwards reads it.
        WebSettingActivity settings = Robolectric.setupActivity(WebSettingActivity.class);
        ((EditTextPreference) settings.findPreference(key)).setText(value);
    }

    /** Focuses the address bar, types and presses the button beside it. */
    private static void go(WebViewActivity web, String typed) {
        web.findViewById(R.id.addressbar).requestFocus();
        ((EditText) web.findViewById(R.id.addressbar)).setText(typed);
        web.findViewById(R.id.gourl).performClick();
    }

    @Test
    public void controlsPageWithProgressAndTitle() throws Exception {
        WebViewActivity web = web();
        assertEquals("http://controls.example", page().getLastLoadedUrl());
        View bar = web.findViewById(R.id.pb);
        // Progress 100 hides the bar, and any lower value shows it again; a received title
        // replaces the address text.
        page().getWebChromeClient().onProgressChanged(WebViewActivity.webview, 100);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        page().getWebChromeClient().onProgressChanged(WebViewActivity.webview, 30);
        assertEquals(View.VISIBLE, bar.getVisibility());
        page().getWebChromeClient().onReceivedTitle(WebViewActivity.webview, "代理后台");
        assertEquals("代理后台", ((EditText) web.findViewById(R.id.addressbar)).getText().toString());
    }

    @Test
    public void settingsGiveControlsAndHomePages() throws Exception {
        launch();
        set("controlsurl", "127.0.0.1:8080/");
        WebViewActivity web = web();
        assertEquals("http://127.0.0.1:8080/", page().getLastLoadedUrl());
        web.findViewById(R.id.gohomepage).performClick();
        // Until homeurl is set, the home button opens the default home page.
        assertEquals("http://wap.baidu.com", page().getLastLoadedUrl());
        set("homeurl", "https://home.example/");
        web.findViewById(R.id.gohomepage).performClick();
        assertEquals("https://home.example/", page().getLastLoadedUrl());
    }

    @Test
    public void addressBarGoesReloadsAndSearches() throws Exception {
        WebViewActivity web = web();
        EditText address = web.findViewById(R.id.addressbar);
        address.requestFocus();
        assertEquals("http://controls.example", address.getText().toString());
        // Focusing selects the whole address, so the selection spans its full length.
        assertEquals(address.length(), address.getSelectionEnd() - address.getSelectionStart());
        assertEquals("进入", ((Button) web.findViewById(R.id.gourl)).getText());
        assertEquals(View.VISIBLE, web.findViewById(R.id.searchlayout).getVisibility());
        go(web, "example.org");
        assertEquals("http://example.org", page().getLastLoadedUrl());
        go(web, "https://secure.example");
        assertEquals("https://secure.example", page().getLastLoadedUrl());
        // With the page focused, the button becomes reload, the search row hides, and a click
        // reloads once instead of loading an address.
        focusPage();
        assertEquals("刷新", ((Button) web.findViewById(R.id.gourl)).getText());
        assertEquals(View.GONE, web.findViewById(R.id.searchlayout).getVisibility());
        web.findViewById(R.id.gourl).performClick();
        assertEquals(1, page().getReloadInvocations());
        address.requestFocus();
        address.setText("代理 a&b#1%");
        web.findViewById(R.id.search).performClick();
        // The query is percent-encoded as UTF-8 with spaces as %20: 代理 becomes %E4%BB%A3%E7%90%86,
        // and &, # and % become %26, %23 and %25, so none of them can split the URL.
        assertEquals("http://wap.baidu.com/s?word=%E4%BB%A3%E7%90%86%20a%26b%231%25", page().getLastLoadedUrl());
        // Two pushed history entries give back and forward somewhere to go.
        page().pushEntryToHistory("http://a.example/");
        page().pushEntryToHistory("http://b.example/");
        web.findViewById(R.id.goback).performClick();
        assertEquals("http://a.example/", WebViewActivity.webview.getUrl());
        web.findViewById(R.id.goforward).performClick();
        assertEquals("http://b.example/", WebViewActivity.webview.getUrl());
    }

    @Test
    public void backKeyGoesBackLeavesAddressBarThenLeaves() throws Exception {
        WebViewActivity web = web();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        focusPage();
        page().pushEntryToHistory("http://a.example/");
        page().pushEntryToHistory("http://b.example/");
        // With the page focused, back goes back in history to a.example. With the address bar
        // focused it only leaves the bar. Once the page is focused again and no earlier page
        // remains, back finishes the activity.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("http://a.example/", WebViewActivity.webview.getUrl());
        web.findViewById(R.id.addressbar).requestFocus();
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("http://a.example/", WebViewActivity.webview.getUrl());
        assertFalse(web.isFinishing());
        focusPage();
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(web.isFinishing());
    }

    @Test
    public void bookmarksAddOpenAndDelete() throws Exception {
        WebViewActivity web = web();
        SharedPreferences marks = web.getSharedPreferences("bookmarks", 0);
        for (String url : new String[] {"http://a.example/", "http://b.example/", "http://c.example/"}) {
            WebViewActivity.webview.loadUrl(url);
            shadowOf(web).clickMenuItem(1);
            assertEquals(url, ((EditText) dialog().findViewById(R.id.addbookmarksadress)).getText().toString());
            ((EditText) dialog().findViewById(R.id.addbookmarkstitle)).setText(url.substring(7, 8));
            press(AlertDialog.BUTTON_POSITIVE);
        }
        assertEquals(3, marks.getInt("titles_size", 0));
        web.findViewById(R.id.bookmarks).performClick();
        ListView list = (ListView) shadowOf(dialog()).getView();
        // Clicking the second row loads b's address and closes the dialog.
        list.performItemClick(null, 1, 1);
        assertEquals("http://b.example/", page().getLastLoadedUrl());
        assertFalse(dialog().isShowing());
        web.findViewById(R.id.bookmarks).performClick();
        list = (ListView) shadowOf(dialog()).getView();
        for (int left = 2; left >= 0; left--) {
            // Deleting row 0 each time shifts the rest down: after the first delete title_0 is b
            // and adress_1 is c's address, with no key left at index 2. At the end no key remains,
            // not even titles_size.
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            assertEquals("删除这条书签？", message());
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals(left, marks.getInt("titles_size", 0));
            assertEquals(left, list.getAdapter().getCount());
            if (left == 2) {
                assertEquals("b", marks.getString("title_0", null));
                assertEquals("http://c.example/", marks.getString("adress_1", null));
                assertFalse(marks.contains("title_2"));
            }
        }
        assertTrue(marks.getAll().isEmpty());
    }

    @Test
    public void menuOpensControlsSettingsAndExits() throws Exception {
        WebViewActivity web = web();
        WebViewActivity.webview.loadUrl("http://other.example/");
        // Menu item 2 reloads the controls page, item 3 opens WebSettingActivity and item 4
        // finishes the browser.
        shadowOf(web).clickMenuItem(2);
        assertEquals("http://controls.example", page().getLastLoadedUrl());
        shadowOf(web).clickMenuItem(3);
        assertEquals(WebSettingActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        shadowOf(web).clickMenuItem(4);
        assertTrue(web.isFinishing());
    }

    @Test
    public void clearCacheAsksFirst() throws Exception {
        web();
        WebSettingActivity settings = Robolectric.setupActivity(WebSettingActivity.class);
        tap(settings, "clearwebdata");
        assertEquals("确认清除？", message());
        // Cancelling clears nothing; confirming clears the cache, disk files included, and shows a
        // toast.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(page().wasClearCacheCalled());
        tap(settings, "clearwebdata");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(page().didClearCacheIncludeDiskFiles());
        assertEquals("浏览器缓存已清除", toast());
    }
}
