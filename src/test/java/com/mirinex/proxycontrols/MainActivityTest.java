package com.mirinex.proxycontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;

public class MainActivityTest extends Phone {
    @Test
    public void firstStartWritesScriptAndAsksToInstall() throws Exception {
        MainActivity main = launch();
        assertEquals(main.getString(R.string.ftscript), Becall.readfileStr(ftstart));
        assertTrue(ftstart.canExecute());
        assertEquals(main.getString(R.string.installTsFirst), message());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertFalse(proxy.exists());
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        MainActivity main = launch();
        int[] buttons = {R.id.ftsetting, R.id.setting, R.id.intocontrols};
        Class<?>[] screens = {FtSettingActivity.class, SettingActivity.class, WebViewActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        ftstart.delete();
        main.findViewById(R.id.ftsetting).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.filenofound), toast());
    }
}
