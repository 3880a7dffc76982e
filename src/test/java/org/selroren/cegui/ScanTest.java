/*
 * Drives the scan screen against a Target: first and next scans of 4-byte values, string and
 * byte-array scans, and the results list with its context actions. scan types a value, sets the
 * type spinner, presses the scan button and returns the static ResultsFragment.foundList. Next
 * scans narrow that same list object and New Scan empties it, so a reference taken after the first
 * scan stays valid for the rest of a test. Results are looked up by address with indexOf rather
 * than by position.
 */
package org.selroren.cegui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.selroren.AddressList;
import org.selroren.AddressListEntry;
import org.selroren.TFoundList;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /** Types the value, picks the type's spinner position and presses the scan button. */
    static TFoundList scan(MainGui main, String value, int position) {
        main.sf.edValue.setText(value);
        main.sf.spType.setSelection(position);
        main.sf.btnScan.performClick();
        // The list is static, so later scans change the same object a caller already holds.
        return ResultsFragment.foundList;
    }

    static int indexOf(TFoundList results, long address) {
        for (int i = 0; i < results.getCount(); i++)
            if (results.getAddress(i) == address)
                return i;
        // -1 means the address is not among the results; callers assert that the index is at least
        // 0.
        return -1;
    }

    @Test
    public void firstScanThenNextScanNarrowsToTheValue() throws Exception {
        MainGui main = TestApp.start(true).get();
        try (TestApp.Target target = TestApp.Target.open()) {
            // Spinner position 2 scans 4-byte values, the c_int32 that v holds.
            TFoundList results = scan(main, "123456789", 2);
            assertTrue(indexOf(results, target.v) >= 0);
            // After a first scan the button becomes Next Scan, so the next press filters the
            // current results instead of searching anew.
            assertEquals("Next Scan", main.sf.btnScan.getText().toString());

            target.run("v.value = 987654321");
            scan(main, "987654321", 2);
            // Only v was changed to 987654321, so the next scan leaves just its address.
            assertEquals(1, results.getCount());
            assertEquals(target.v, results.getAddress(0));

            scan(main, "12x", 2);
            // A value that does not parse only shows a toast; the results stay as they were.
            assertEquals("Invalid value: 12x", ShadowToast.getTextOfLatestToast());
            assertEquals(1, results.getCount());
        }
    }

    @Test
    public void resultsShowAndGoToTheAddressList() throws Exception {
        MainGui main = TestApp.start(true).get();
        try (TestApp.Target target = TestApp.Target.open()) {
            TFoundList results = scan(main, "246813579", 2);
            int i = indexOf(results, target.m);
            assertTrue(i >= 0);

            // Moves the main looper's clock on by 1100 ms so that the count label has been
            // refreshed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertEquals("Count: " + results.getCount(), main.rf.tvCount.getText().toString());
            View row = main.rf.foundListAdapter.getView(i, null, main.rf.lvResults);
            TextView address = (TextView) row.findViewById(R.id.lvi_results_address);
            assertEquals(Long.toHexString(target.m), address.getText().toString());
            // The row for m, an address inside the mapped file, is drawn in this color.
            assertEquals(0xff00ff00, address.getCurrentTextColor());
            assertEquals("246813579", ((TextView) row.findViewById(R.id.lvi_results_value)).getText().toString());

            main.rf.onContextItemSelected(TestApp.contextItem(4, i));
            AddressListEntry added = AddressList.GetEntry(0);
            // Adding from the results stores the address relative to its module: the file name
            // plus the hex offset 10, since m is 0x10 into the file.
            assertEquals(target.file + "+10", added.addressString);
            // The entry takes its vartype from the scan type.
            assertEquals(2, added.vartype);
            assertEquals("246813579", added.getValue());

            // Item 5 starts MemoryView at the result's address; item 4, above, adds the result to
            // the address list.
            main.rf.onContextItemSelected(TestApp.contextItem(5, i));
            Intent browse = shadowOf(main).getNextStartedActivity();
            assertEquals(MemoryView.class.getName(), browse.getComponent().getClassName());
            assertEquals(target.m, browse.getLongExtra("Address", 0));

            // a string, found where the target holds it, keeps its size
            main.sf.getView().findViewById(R.id.sf_btnNewScan).performClick();
            // New Scan empties the same list and puts the button back to First Scan.
            assertEquals(0, results.getCount());
            assertEquals("First Scan", main.sf.btnScan.getText().toString());
            i = indexOf(scan(main, "TargetString42", 6), target.s);
            main.rf.onContextItemSelected(TestApp.contextItem(4, i));
            AddressListEntry string = AddressList.GetEntry(1);
            assertEquals(6, string.vartype);
            // The size is the length of TargetString42, 14 bytes, so getValue reads the whole
            // string.
            assertEquals(14, string.size);
            assertEquals("TargetString42", string.getValue());

            // an array of byte across the border of two chunks that the scan reads
            main.sf.getView().findViewById(R.id.sf_btnNewScan).performClick();
            // The bytes lie at base + 0xfffe, two of them before 0x10000 and four after, so this
            // match needs the two reads joined.
            assertTrue(indexOf(scan(main, "A1 B2 C3 D4 E5 F6", 7), target.m - 0x10 + 0xfffe) >= 0);

            main.sf.getView().findViewById(R.id.sf_btnNewScan).performClick();
            // Position 3 with this value is expected to find nothing.
            assertEquals(0, scan(main, "6502245787172664961", 3).getCount());
        }
    }
}
