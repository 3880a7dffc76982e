/*
 * Checks how the app starts: the service launches the server and cecore can list processes, or the
 * app reports failure when the server can't start. It also checks the floating logo the service
 * shows. TestApp.start drives MainGui and CEServerService as the host would. The overlay tests
 * then work on CEServerService.instance's logo view and read the position it saves.
 */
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
        // The JVM's own pid in hex followed by a dash, the form a process-list entry starts with.
        String self = Integer.toHexString((int) ProcessHandle.current().pid()) + "-";
        assertTrue(cecore.GetProcessList().stream().anyMatch(p -> p.startsWith(self)));
    }

    @Test
    public void noServerToReachSaysSo() throws Exception {
        // Ends any server still running from an earlier test so that none can answer; start(false)
        // also deletes the binary so none is launched.
        TestApp.stopServers();
        TestApp.start(false);
        assertEquals("CEServer failed to launch", ShadowToast.getTextOfLatestToast());
        assertTrue(cecore.GetProcessList().isEmpty());
    }

    @Test
    public void overlayDragsTapsAndHides() throws Exception {
        TestApp.start(true);
        CEServerService s = CEServerService.instance;
        View logo = s.celogo;
        assertEquals(View.VISIBLE, logo.getVisibility());

        // a drag from (10,110) to (100,210) moves the window from (0,100) to (90,200)
        long t = SystemClock.uptimeMillis();
        logo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 110, 0));
        logo.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 210, 0));
        logo.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 210, 0));
        // The service saves the window's position in the "Internal" preferences.
        SharedPreferences internal = s.getSharedPreferences("Internal", 0);
        assertEquals(90, internal.getInt("LayoutX", -1));
        assertEquals(200, internal.getInt("LayoutY", -1));
        // A drag does not count as a tap, so nothing is started.
        assertNull(shadowOf(s).getNextStartedActivity());

        // a tap spins the logo and opens MainGui with the process
        logo.performClick();
        Intent open = shadowOf(s).getNextStartedActivity();
        assertEquals(MainGui.class.getName(), open.getComponent().getClassName());
        assertTrue(open.hasExtra("PID"));
        assertNotNull(open.getStringExtra("ProcessName"));
        // Sleeps in real time and then runs the main looper, so the spin the tap started has moved
        // the logo.
        Thread.sleep(100);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(logo.getRotation() > 0);

        // hidden while an app screen is resumed, back when it pauses
        Robolectric.buildActivity(MainGui.class, open).setup().pause();
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertEquals(0f, logo.getRotation(), 0f);
        // While ProcessPicker is resumed, the logo is hidden.
        Robolectric.buildActivity(ProcessPicker.class).setup();
        assertEquals(View.GONE, logo.getVisibility());
    }

    @Test
    public void noOverlayWhenTurnedOff() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("showOverlay", false).commit();
        CEServerService s = Robolectric.buildService(CEServerService.class).create().get();
        // Waits at most 30 s for the server thread, so the service has finished starting before
        // celogo is checked.
        s.ceserverthread.join(30000);
        assertNull(s.celogo);
    }
}
