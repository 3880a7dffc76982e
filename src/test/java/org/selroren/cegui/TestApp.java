/*
 * Shared setup for the UI tests: it starts MainGui and CEServerService the way the host would, and
 * runs a python target whose memory holds known values at addresses it reports. reset clears
 * static state that outlives one test in the same JVM, and start calls it first, so each test must
 * start through start. Target prints its addresses once on startup and then runs statements sent
 * with run, answering each one, so a test can change memory and read it back in step. stopServers
 * and the keepServer flag let a test check how the app behaves when no server can be reached.
 */
package org.selroren.cegui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.selroren.AddressList;
import org.selroren.cecore;

/** Starts the app as the host would, and a target process that holds known values. */
class TestApp {

    /** Resets what lives for the app's whole life, so that each test starts the app anew. */
    static void reset() {
        // Static fields are kept between tests in one JVM, so each is put back here: the service
        // flag, the address list, the scan and the found list.
        CEServerService.active = false;
        // Always deletes index 0 until the list is empty, since deleting renumbers the remaining
        // entries.
        while (AddressList.GetCount() > 0)
            AddressList.DeleteEntry(0);
        ScanFragment.memscan.newScan();
        // Null, so that the next scan starts with a new list.
        ResultsFragment.foundList = null;
    }

    /** Ends every running ceserver stand-in, so that none is there to reach. */
    static void stopServers() throws Exception {
        // The method reference turns the Stream into an Iterable for the for loop.
        for (ProcessHandle p : (Iterable<ProcessHandle>) ProcessHandle.allProcesses()::iterator) {
            // When the arguments are not available the array is empty, and the process is skipped.
            String[] args = p.info().arguments().orElse(new String[0]);
            // A process is matched only when its last argument ends in /ceserver.
            if (args.length > 0 && args[args.length - 1].endsWith("/ceserver")) {
                p.destroy();
                // Waits up to 10 s for the process to end; a TimeoutException fails the caller.
                p.onExit().get(10, TimeUnit.SECONDS);
            }
        }
    }

    /** A context menu item as the list's row at position hands it over. */
    static RoboMenuItem contextItem(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // The position is also passed as the row id, and the target view is null, so
                // handlers can rely only on position and id.
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    /** MainGui from the launcher, then the service it asked for, created as the host would. */
    static ActivityController<MainGui> start(boolean keepServer) throws Exception {
        reset();
        // setup() runs MainGui through create to resume; MainGui asks for CEServerService, which
        // Robolectric only records.
        ActivityController<MainGui> main = Robolectric.buildActivity(MainGui.class).setup();
        Intent service = shadowOf(main.get()).getNextStartedService();
        assertTrue(service.getComponent().getClassName().endsWith("CEServerService"));
        if (!keepServer)
            new File(main.get().getApplicationInfo().dataDir, "ceserver").delete();
        CEServerService s = Robolectric.buildService(CEServerService.class, service).create().get();
        // Waits at most 30 s for the server thread to finish.
        s.ceserverthread.join(30000);
        // Runs what was posted to the main looper, such as the launch toast.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * A python3 process that holds a 4-byte value (v), a string (s), a pointer chain
     * (p2 -> p1 -> buf, with a 4-byte value at buf+0x10) and, in a mapped file (so inside a
     * module), a 4-byte value at offset 0x10 (m) and the bytes A1 B2 C3 D4 E5 F6 at 0xfffe. It prints their addresses and runs each line it is
     * sent, answering "ok".
     */
    static class Target implements AutoCloseable {
        /**
         * The first line the script prints holds the addresses of v, s, p2 and m and the mapped
         * file's name, separated by spaces. buf[4] lies 4 × 4 = 16 bytes, that is 0x10, into buf.
         * The file is 0x20000 bytes long, so m at 0x10 and the six bytes at 0xfffe fit inside it.
         */
        static final String SCRIPT = String.join("\n",
                "import ctypes, mmap, sys, tempfile",
                "v = ctypes.c_int32(123456789)",
                "s = ctypes.create_string_buffer(b'TargetString42')",
                "buf = (ctypes.c_int32 * 8)(); buf[4] = 77777",
                "p1 = ctypes.c_void_p(ctypes.addressof(buf)); p2 = ctypes.c_void_p(ctypes.addressof(p1))",
                "f = tempfile.NamedTemporaryFile(suffix='.dat'); f.truncate(0x20000)",
                "mm = mmap.mmap(f.fileno(), 0x20000); m = ctypes.c_int32.from_buffer(mm, 0x10); m.value = 246813579",
                "mm[0xfffe:0x10004] = bytes.fromhex('a1b2c3d4e5f6')",
                "print(ctypes.addressof(v), ctypes.addressof(s), ctypes.addressof(p2), ctypes.addressof(m), f.name.split('/')[-1], flush=True)",
                "for line in sys.stdin:",
                "    exec(line); print('ok', flush=True)");

        final Process process;
        final BufferedReader out;
        final Writer in;
        final long v, s, p2, m;
        final String file;
        final int pid;

        Target() throws IOException {
            // Needs python3 on the PATH.
            process = new ProcessBuilder("python3", "-c", SCRIPT).start();
            pid = (int) process.pid();
            out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            in = new OutputStreamWriter(process.getOutputStream());
            // Blocks until the target prints its address line; the fields follow the order of the
            // script's print.
            String[] a = out.readLine().split(" ");
            v = Long.parseLong(a[0]);
            s = Long.parseLong(a[1]);
            p2 = Long.parseLong(a[2]);
            m = Long.parseLong(a[3]);
            file = a[4];
        }

        /** The target, opened as the process that cecore reads. */
        static Target open() throws IOException {
            Target t = new Target();
            // Fails the test when cecore cannot select the target.
            assertTrue(cecore.SelectProcess(t.pid));
            return t;
        }

        /** Runs a python statement in the target, e.g. "v.value = 5". */
        void run(String statement) throws IOException {
            in.write(statement + "\n");
            in.flush();
            // Waits for the target's "ok", so the statement has run before the caller reads memory
            // again; it blocks as long as no answer comes.
            out.readLine();
        }

        @Override
        public void close() {
            // Only asks the process to end; it does not wait for it.
            process.destroy();
        }
    }
}
