package org.selroren;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Exact-value scan of the opened process. A first scan reads every readable region through
 * cecore and keeps each address whose bytes equal the value; a next scan rereads the kept
 * addresses and keeps those that equal the new value.
 */
public class TMemScan {
    private static final int CHUNK = 64 * 1024;

    int vartype;
    /** Characters of a string, bytes of an array of byte, else the type's width. */
    int length;
    boolean unicode;
    long[] addresses = new long[0];
    int count;
    private boolean scanned;

    /**
     * The bytes of value in vartype: integers in decimal, cut to the type's width; float;
     * double; a string in ASCII, or UTF-16 with unicode; an array of byte as hex bytes such as
     * "12 AB 00". Throws NumberFormatException for a value the type can't hold.
     */
    static byte[] valueToBytes(String value, int vartype, boolean unicode) {
        value = value.trim();
        ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        switch (vartype) {
            case 0: case 1: case 2: case 3:
                b.putLong(new BigInteger(value).longValue());
                return Arrays.copyOf(b.array(), ByteInterpreter.byteSize(vartype, 0, false));
            case 4:
                return Arrays.copyOf(b.putFloat(Float.parseFloat(value)).array(), 4);
            case 5:
                return b.putDouble(Double.parseDouble(value)).array();
            case 6:
                if (value.isEmpty())
                    throw new NumberFormatException("empty string");
                return value.getBytes(unicode ? StandardCharsets.UTF_16LE : StandardCharsets.US_ASCII);
            default:
                String[] hex = value.split("\\s+");
                byte[] bytes = new byte[hex.length];
                for (int i = 0; i < hex.length; i++) {
                    int x = Integer.parseInt(hex[i], 16);
                    if ((x < 0) || (x > 0xff))
                        throw new NumberFormatException(hex[i] + " is no byte");
                    bytes[i] = (byte) x;
                }
                return bytes;
        }
    }

    private static boolean matches(byte[] data, int at, byte[] wanted) {
        for (int i = 0; i < wanted.length; i++)
            if (data[at + i] != wanted[i])
                return false;
        return true;
    }

    private void keep(long address) {
        if (count == addresses.length)
            addresses = Arrays.copyOf(addresses, Math.max(1024, count * 2));
        addresses[count++] = address;
    }

    private void setValueType(byte[] wanted, int vartype, boolean unicode) {
        this.vartype = vartype;
        this.unicode = (vartype == 6) && unicode;
        this.length = this.unicode ? wanted.length / 2 : wanted.length;
    }

    public void firstScan(String value, int vartype, boolean unicode) {
        byte[] wanted = valueToBytes(value, vartype, unicode);
        setValueType(wanted, vartype, unicode);
        addresses = new long[0];
        count = 0;

        for (long[] region : cecore.GetMemoryRegions()) {
            long end = region[0] + region[1];
            for (long at = region[0]; at < end; at += CHUNK) {
                // Each chunk reads on into the next one, so values that cross the border are found.
                byte[] data = cecore.ReadMemory(at, (int) Math.min(CHUNK + wanted.length - 1, end - at));
                for (int i = 0; (i < CHUNK) && (i + wanted.length <= data.length); i++)
                    if (matches(data, i, wanted))
                        keep(at + i);
            }
        }
        scanned = true;
    }

    public void nextScan(String value) {
        byte[] wanted = valueToBytes(value, vartype, unicode);
        setValueType(wanted, vartype, unicode);
        long[] previous = addresses;
        int previousCount = count;
        addresses = new long[0];
        count = 0;

        for (int i = 0; i < previousCount; i++) {
            byte[] data = cecore.ReadMemory(previous[i], wanted.length);
            if ((data.length == wanted.length) && matches(data, 0, wanted))
                keep(previous[i]);
        }
    }

    public void newScan() {
        addresses = new long[0];
        count = 0;
        scanned = false;
    }

    /** True once a first scan is done, until newScan. */
    public boolean isScanned() {
        return scanned;
    }
}
