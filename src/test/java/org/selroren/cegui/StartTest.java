package org.selroren.cegui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.selroren.cecore;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsServerAndConnects() throws Exception {
        TestApp.start(true);
        assertEquals("CEServer launched", ShadowToast.getTextOfLatestToast());
        String self = Integer.toHexString((int) ProcessHandle.current().pid()) + "-";
        assertTrue(cecore.GetProcessList().stream().anyMatch(p -> p.startsWith(self)));
    }

    @Test
    public void noServerToReachSaysSo() throws Exception {
        TestApp.stopServers();
        TestApp.start(false);
        assertEquals("CEServer failed to launch", ShadowToast.getTextOfLatestToast());
        assertTrue(cecore.GetProcessList().isEmpty());
    }
}
