/*
 * Tests choosing the process that cecore reads, both from ProcessPicker's lists and from the
 * overlay's tap on MainGui. Targets are made with new Target rather than Target.open, so cecore
 * reads the python process only once the picker's choice has gone through MainGui. Robolectric
 * does not deliver activity results by itself, so handBack passes the picker's result to MainGui
 * after the picker has set it. The window title and a read of v then show that the selection took
 * effect.
 */
package org.selroren.cegui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.selroren.ByteInterpreter;

@RunWith(RobolectricTestRunner.class)
public class ProcessTest {

    /** The picker's answer handed back to MainGui, as the host does when the picker finishes. */
    static void handBack(MainGui main, Intent request, Activity picker) {
        // MainGui changes its title only after this call, as the assertions that follow each
        // handBack show.
        shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void selectProcessFromTheLists() throws Exception {
        MainGui main = TestApp.start(true).get();
        try (TestApp.Target target = new TestApp.Target()) {
            shadowOf(main).clickMenuItem(R.id.action_selectprocess);
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            // MainGui asks for the picker with request code 1.
            assertEquals(1, request.requestCode);
            ProcessPicker picker = Robolectric.buildActivity(ProcessPicker.class, request.intent).setup().get();

            // the app list (checked at first) holds this app's process
            ListAdapter apps = picker.lv.getAdapter();
            boolean found = false;
            for (int i = 0; i < apps.getCount(); i++)
                found |= ((String) apps.getItem(i)).endsWith("-org.selroren.cegui");
            assertTrue(found);

            picker.rbProcessList.setChecked(true);
            // The search text filters the process list to entries starting with the target's hex
            // pid and a dash.
            String pid = Integer.toHexString(target.pid) + "-";
            picker.search.setText(pid);
            int at = 0;
            // The loop has no bound: it relies on the filter leaving the target's entry in the
            // list.
            while (!((String) picker.lv.getItemAtPosition(at)).startsWith(pid))
                at++;
            String wanted = (String) picker.lv.getItemAtPosition(at);
            assertTrue(wanted.endsWith("python3"));
            // Clicking the entry sets result code 1, checked next.
            picker.lv.performItemClick(null, at, at);

            assertEquals(1, shadowOf(picker).getResultCode());
            handBack(main, request.intent, picker);
            assertEquals(wanted, main.getTitle().toString());
            assertEquals("123456789", ByteInterpreter.readAndParseAddress(target.v, 2));
        }
    }

    @Test
    public void overlayProcessIsConfirmed() throws Exception {
        TestApp.start(true);
        try (TestApp.Target target = new TestApp.Target()) {
            // Carries the PID and ProcessName extras that the overlay's tap sends.
            Intent overlayTap = new Intent(Intent.ACTION_MAIN).putExtra("PID", target.pid).putExtra("ProcessName", "python3");
            MainGui main = Robolectric.buildActivity(MainGui.class, overlayTap).setup().get();
            String title = main.getTitle().toString();

            // No leaves everything as it was
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            ProcessPicker picker = Robolectric.buildActivity(ProcessPicker.class, request.intent).setup().get();
            // The picker asks before switching; No finishes it without changing the process, so
            // the title stays as it was.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(picker.isFinishing());
            handBack(main, request.intent, picker);
            assertEquals(title, main.getTitle().toString());

            // the same tap again, as SINGLE_TOP hands it to the running MainGui: Yes opens it
            main.onNewIntent(overlayTap);
            request = shadowOf(main).getNextStartedActivityForResult();
            picker = Robolectric.buildActivity(ProcessPicker.class, request.intent).setup().get();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            handBack(main, request.intent, picker);
            // The title takes the form hex pid, dash, process name.
            assertEquals(Integer.toHexString(target.pid) + "-python3", main.getTitle().toString());
            assertEquals("123456789", ByteInterpreter.readAndParseAddress(target.v, 2));

            // PID 0: the picker closes at once
            Intent none = new Intent().putExtra("PID", 0).putExtra("ProcessName", "");
            // Only create() is run: with PID 0 the picker finishes during create, before any
            // dialog.
            picker = Robolectric.buildActivity(ProcessPicker.class, none).create().get();
            assertTrue(picker.isFinishing());
        }
    }
}
