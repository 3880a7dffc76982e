/*
 * Exercises the address list end to end against a live python target: entries are added directly
 * or through the AddAddressManually screen, then edited, deleted, browsed in MemoryView and
 * resolved through SymbolHandler. Each test starts the app with TestApp.start and opens a Target
 * in try-with-resources, so the process is destroyed when the test ends. Target.run changes the
 * target's memory to show that the list reads live values. The helpers drive a screen the way the
 * host would: MainGui records a request, addAddress builds the requested activity, fills and
 * submits it, and hands its result back. shownValue advances the main looper before reading a row
 * so that pending refreshes run first.
 */
package org.selroren.cegui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.selroren.AddressList;
import org.selroren.AddressListEntry;
import org.selroren.SymbolHandler;

@RunWith(RobolectricTestRunner.class)
public class AddressListTest {

    /** AddAddressManually from the request, filled in by fill, its button pressed, the result handed back. */
    static AddAddressManually addAddress(MainGui main, Fill fill) throws Exception {
        // Takes the next request MainGui made for a result, so a menu click or context item that
        // starts AddAddressManually must come first; each call consumes one recorded request.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // setup() runs the activity through create, start and resume with the request's intent, so
        // an Edit request arrives with the entry already filled in.
        AddAddressManually add = Robolectric.buildActivity(AddAddressManually.class, request.intent).setup().get();
        fill.fill(add);
        add.btnAdd.performClick();
        // A screen that stays open, as with a non-hex offset, hands nothing back, so the address
        // list keeps its count; the caller checks isFinishing on the returned activity.
        if (add.isFinishing())
            shadowOf(main).receiveResult(request.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        return add;
    }

    /**
     * Lets a test fill or check the screen's fields before its button is pressed; it is declared
     * to throw Exception so fills may make calls that throw checked exceptions.
     */
    interface Fill {
        void fill(AddAddressManually add) throws Exception;
    }

    /** A field of pointer row i (0 the base row, shown at the bottom): child 0 the address, 1 the offset. */
    static TextView pointerField(AddAddressManually add, int i, int child) {
        // Rows are counted from the last child upward: with 3 children, row 0 is child 2 and row 1
        // is child 1.
        LinearLayout row = (LinearLayout) add.pointerview.getChildAt(add.pointerview.getChildCount() - 1 - i);
        return (TextView) row.getChildAt(child);
    }

    static String shownValue(MainGui main, int row) {
        // Moves the main looper's clock on by 300 ms so that refreshes posted to it run before the
        // row is read; without it a value changed in the target would not show yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ListView lv = main.alf.lvAddressList;
        // ListView keeps children only for visible rows, so the adapter position becomes a child
        // index by subtracting the first visible position; a row out of view gives a null child.
        return ((TextView) lv.getChildAt(row - lv.getFirstVisiblePosition()).findViewById(R.id.al_tvValue)).getText().toString();
    }

    @Test
    public void addressListFollowsEditsAndDeletes() throws Exception {
        MainGui main = TestApp.start(true).get();
        try (final TestApp.Target target = TestApp.Target.open()) {
            AddressListEntry v = new AddressListEntry();
            v.description = "v";
            // Type 2 reads the c_int32 that v holds, so the row shows 123456789.
            v.vartype = 2;
            // The address is given as bare hex digits with no prefix, the form SymbolHandler
            // parses.
            v.addressString = Long.toHexString(target.v);
            AddressList.AddEntry(v);
            // AddEntry changes the list behind the adapter's back, so the adapter is told before
            // any row is read.
            main.addressListAdapter.notifyDataSetChanged();
            assertEquals("123456789", shownValue(main, 0));
            target.run("v.value = 5");
            assertEquals("5", shownValue(main, 0));

            // Edit brings the entry back filled in; Update changes the row
            main.alf.onContextItemSelected(TestApp.contextItem(2, 0));
            addAddress(main, new Fill() {
                public void fill(AddAddressManually add) {
                    assertEquals("v", add.description.getText().toString());
                    assertEquals(Long.toHexString(target.v), add.finalAddress.getText().toString());
                    assertEquals("Update", add.btnAdd.getText().toString());
                    add.description.setText("w");
                    // Spinner position 1 is stored as vartype 1, as checked below.
                    add.spType.setSelection(1);
                }
            });
            assertEquals("w", AddressList.GetEntry(0).description);
            assertEquals(1, AddressList.GetEntry(0).vartype);

            // Browse memory opens MemoryView at the entry's address
            assertTrue(main.alf.onContextItemSelected(TestApp.contextItem(3, 0)));
            Intent browse = shadowOf(main).getNextStartedActivity();
            assertEquals(MemoryView.class.getName(), browse.getComponent().getClassName());
            assertEquals(target.v, browse.getLongExtra("Address", 0));

            // Delete asks, removes and renumbers
            AddressListEntry s = new AddressListEntry();
            s.addressString = Long.toHexString(target.s);
            AddressList.AddEntry(s);
            // Item 1 only opens a confirmation dialog; nothing is removed until its positive
            // button is clicked.
            main.alf.onContextItemSelected(TestApp.contextItem(1, 0));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs what the click posted to the main looper, so the removal is done before the
            // counts are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, AddressList.GetCount());
            assertEquals(s, AddressList.GetEntry(0));
            // Deleting row 0 moves s up and renumbers its index field from 1 to 0; a position past
            // the end gives null.
            assertEquals(0, s.index);
            assertNull(AddressList.GetEntry(1));
        }
    }

    @Test
    public void addAddressByHandWithAPointerChain() throws Exception {
        final MainGui main = TestApp.start(true).get();
        try (final TestApp.Target target = TestApp.Target.open()) {
            // a plain address previews its 4-byte value; one that names nothing shows =?????
            shadowOf(main).clickMenuItem(R.id.action_addaddress);
            addAddress(main, new Fill() {
                public void fill(AddAddressManually add) {
                    // "nothing" is neither hex nor a module name, so the preview, which follows
                    // the text as it changes, shows =?????.
                    add.finalAddress.setText("nothing");
                    assertEquals("=?????", add.tvValue.getText().toString());
                    add.description.setText("v");
                    add.finalAddress.setText(Long.toHexString(target.v));
                    assertEquals("=123456789", add.tvValue.getText().toString());
                }
            });
            // getValue gives the value text without the preview's leading =.
            assertEquals("123456789", AddressList.GetEntry(0).getValue());

            // p2 -> p1 -> buf, +0x10: the rows resolve live
            shadowOf(main).clickMenuItem(R.id.action_addaddress);
            addAddress(main, new Fill() {
                public void fill(AddAddressManually add) {
                    add.description.setText("pointer");
                    add.cbPointer.setChecked(true);
                    // Base row: address p2 with offset 0 resolves to the address stored in p2,
                    // which is p1.
                    pointerField(add, 0, 0).setText(Long.toHexString(target.p2));
                    pointerField(add, 0, 1).setText("0");
                    // The new offset row goes above the base row, which pointerField reaches as
                    // row 1.
                    add.btnAddOffset.performClick();
                    // Offsets are hex, so "10" adds 16 bytes: reading p2 gives p1, reading p1
                    // gives buf, and buf+16 is buf[4] of the c_int32 array, which holds 77777.
                    pointerField(add, 1, 1).setText("10");
                    assertEquals("=77777", add.tvValue.getText().toString());
                }
            });
            AddressListEntry pointer = AddressList.GetEntry(1);
            // Offsets are kept base row first, so offsets[1] is the 0x10 typed into row 1.
            assertEquals(2, pointer.offsets.length);
            assertEquals(0x10, pointer.offsets[1]);
            assertEquals("77777", shownValue(main, 1));
            // The entry itself is unchanged; the new value shows because the chain is resolved
            // again on each read.
            target.run("buf[4] = 4242");
            assertEquals("4242", shownValue(main, 1));

            // Edit brings the pointer rows back
            main.alf.onContextItemSelected(TestApp.contextItem(2, 1));
            addAddress(main, new Fill() {
                public void fill(AddAddressManually add) {
                    assertTrue(add.cbPointer.isChecked());
                    assertEquals(3, add.pointerview.getChildCount());
                    assertEquals(Long.toHexString(target.p2), pointerField(add, 0, 0).getText().toString());
                    assertEquals("10", pointerField(add, 1, 1).getText().toString());
                    assertEquals("=4242", add.tvValue.getText().toString());
                }
            });

            // a non-hex offset keeps the screen open
            shadowOf(main).clickMenuItem(R.id.action_addaddress);
            AddAddressManually kept = addAddress(main, new Fill() {
                public void fill(AddAddressManually add) {
                    add.cbPointer.setChecked(true);
                    pointerField(add, 0, 0).setText(Long.toHexString(target.p2));
                    // "zz" is not hex, so pressing the button leaves the screen open and
                    // addAddress hands nothing back.
                    pointerField(add, 0, 1).setText("zz");
                }
            });
            assertFalse(kept.isFinishing());
            // Still only the plain entry and the pointer entry added above.
            assertEquals(2, AddressList.GetCount());
        }
    }

    @Test
    public void memoryViewShowsTheTargetsBytes() throws Exception {
        TestApp.start(true);
        try (TestApp.Target target = TestApp.Target.open()) {
            // The same "Address" long extra that Browse memory sends, so MemoryView starts here
            // without MainGui.
            Intent browse = new Intent().putExtra("Address", target.s);
            ListView rows = (ListView) Robolectric.buildActivity(MemoryView.class, browse).setup().get().findViewById(R.id.mv_lvMemory);
            String first = ((TextView) rows.getAdapter().getView(0, null, rows)).getText().toString();
            // A row is the address in hex, two spaces and the bytes there; the last three
            // characters are cut before comparing, so only the first 15 of the row's 16 bytes are
            // checked.
            assertEquals(Long.toHexString(target.s) + "  54 61 72 67 65 74 53 74 72 69 6E 67 34 32 00", first.substring(0, first.length() - 3));
            String next = ((TextView) rows.getAdapter().getView(1, null, rows)).getText().toString();
            // Rows are 16 bytes apart, so row 1 starts at s+16.
            assertTrue(next.startsWith(Long.toHexString(target.s + 16) + "  "));

            browse = new Intent().putExtra("Address", 0L);
            rows = (ListView) Robolectric.buildActivity(MemoryView.class, browse).setup().get().findViewById(R.id.mv_lvMemory);
            // Address 0 cannot be read, so its bytes show as ?? instead of hex.
            assertTrue(((TextView) rows.getAdapter().getView(0, null, rows)).getText().toString().endsWith(" ?? ??"));
        }
    }

    @Test
    public void symbolHandlerReadsHexModulesAndOffsets() throws Exception {
        TestApp.start(true);
        try (TestApp.Target target = TestApp.Target.open()) {
            // m sits at offset 0x10 in the mapped file, so the module's base is m - 0x10.
            long base = target.m - 0x10;
            assertEquals(base, SymbolHandler.getAddressFromName(target.file));
            // A leading space is ignored and the number after + is hex, so the result is base +
            // 0x10, which is m.
            assertEquals(target.m, SymbolHandler.getAddressFromName(" " + target.file + "+10"));
            assertEquals(target.v, SymbolHandler.getAddressFromName(Long.toHexString(target.v)));
            // An unknown module, text that is neither hex nor a module, and an empty string all
            // give 0.
            assertEquals(0, SymbolHandler.getAddressFromName("nomodule.so+10"));
            assertEquals(0, SymbolHandler.getAddressFromName("<invalid>"));
            assertEquals(0, SymbolHandler.getAddressFromName(""));

            // a pointer that can't be read gives address 0
            AddressListEntry broken = new AddressListEntry();
            // Address 8 cannot be read as a pointer, so resolving stops with address 0 and the
            // value shows as ???.
            broken.addressString = "8";
            broken.offsets = new int[]{0x10};
            assertEquals(0, broken.getAddress());
            assertEquals("???", broken.getValue());
        }
    }
}
