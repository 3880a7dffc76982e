package org.selroren;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Static client of the ceserver over one TCP socket. Each request is one command byte and its
 * arguments, each answer a count followed by its items, all big-endian. Without a connection,
 * or when the connection breaks, a call fails as an unreadable read does.
 */
public class cecore {
    private static final int CMD_PROCESSLIST = 1;
    private static final int CMD_OPENPROCESS = 2;
    private static final int CMD_READ = 3;
    private static final int CMD_REGIONS = 4;
    private static final int CMD_MODULES = 5;

    private static Socket socket;
    private static DataInputStream in;
    private static DataOutputStream out;

    /** A file-backed part of the opened process: its file name, first address and size. */
    public static class Module {
        public String name;
        public long base;
        public long size;
    }

    /** Connects to the server; a new call replaces an earlier connection. */
    public static synchronized boolean CEConnect(String host, int port) {
        disconnect();
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), 5000);
            s.setTcpNoDelay(true);
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            socket = s;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        socket = null;
    }

    /** Starts a request with its command byte; fails when there is no connection. */
    private static DataOutputStream begin(int command) throws IOException {
        if (socket == null)
            throw new IOException("not connected");
        out.writeByte(command);
        return out;
    }

    private static String readName() throws IOException {
        byte[] name = new byte[in.readUnsignedShort()];
        in.readFully(name);
        return new String(name, "UTF-8");
    }

    /** Every process of the device as "hexpid-name", in pid order. */
    public static synchronized ArrayList<String> GetProcessList() {
        ArrayList<String> list = new ArrayList<String>();
        try {
            begin(CMD_PROCESSLIST).flush();
            for (int count = in.readInt(); count > 0; count--) {
                int pid = in.readInt();
                list.add(Integer.toHexString(pid) + "-" + readName());
            }
        } catch (IOException e) {
            disconnect();
        }
        return list;
    }

    /** Makes pid the process that later reads, regions and modules are of. */
    public static synchronized boolean SelectProcess(int pid) {
        try {
            begin(CMD_OPENPROCESS).writeInt(pid);
            out.flush();
            return in.readByte() == 1;
        } catch (IOException e) {
            disconnect();
            return false;
        }
    }

    /** The bytes from address on that could be read, at most size; empty when none. */
    public static synchronized byte[] ReadMemory(long address, int size) {
        try {
            begin(CMD_READ).writeLong(address);
            out.writeInt(size);
            out.flush();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return data;
        } catch (IOException e) {
            disconnect();
            return new byte[0];
        }
    }

    /** {8-byte little-endian value at address, 1}, or {0, 0} when it can't be read. */
    public static long[] ReadPointer(long address) {
        byte[] data = ReadMemory(address, 8);
        if (data.length < 8)
            return new long[]{0, 0};

        long value = 0;
        for (int i = 7; i >= 0; i--)
            value = (value << 8) | (data[i] & 0xff);
        return new long[]{value, 1};
    }

    /** The readable regions of the opened process, each as {start, size}. */
    public static synchronized ArrayList<long[]> GetMemoryRegions() {
        ArrayList<long[]> regions = new ArrayList<long[]>();
        try {
            begin(CMD_REGIONS).flush();
            for (int count = in.readInt(); count > 0; count--)
                regions.add(new long[]{in.readLong(), in.readLong()});
        } catch (IOException e) {
            disconnect();
        }
        return regions;
    }

    /** The modules (file-backed mappings) of the opened process. */
    public static synchronized ArrayList<Module> GetModuleList() {
        ArrayList<Module> modules = new ArrayList<Module>();
        try {
            begin(CMD_MODULES).flush();
            for (int count = in.readInt(); count > 0; count--) {
                Module m = new Module();
                m.base = in.readLong();
                m.size = in.readLong();
                m.name = readName();
                modules.add(m);
            }
        } catch (IOException e) {
            disconnect();
        }
        return modules;
    }
}
