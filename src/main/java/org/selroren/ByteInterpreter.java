package org.selroren;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads a value of the opened process through cecore and turns its little-endian bytes into
 * text. Vartypes: 0 byte, 1 2 bytes, 2 4 bytes, 3 8 bytes, 4 float, 5 double, 6 string,
 * 8 array of byte.
 */
public class ByteInterpreter {

    /** The bytes a value takes: length counts the characters of a string, the bytes of an array of byte. */
    public static int byteSize(int vartype, int length, boolean unicode) {
        switch (vartype) {
            case 0: return 1;
            case 1: return 2;
            case 2: case 4: return 4;
            case 3: case 5: return 8;
            case 6: return unicode ? length * 2 : length;
            default: return length;
        }
    }

    public static String readAndParseAddress(long address, int vartype) {
        return readAndParseAddress(address, vartype, 1, false);
    }

    /** The value at address as text, or ??? when it can't be read. */
    public static String readAndParseAddress(long address, int vartype, int length, boolean unicode) {
        int size = byteSize(vartype, length, unicode);
        byte[] data = cecore.ReadMemory(address, size);
        if ((size <= 0) || (data.length < size))
            return "???";

        return bytesToString(data, vartype, unicode);
    }

    /** Integers show unsigned in decimal, an array of byte as hex bytes such as "12 AB 00". */
    public static String bytesToString(byte[] data, int vartype, boolean unicode) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        switch (vartype) {
            case 0: return Integer.toString(b.get() & 0xff);
            case 1: return Integer.toString(b.getShort() & 0xffff);
            case 2: return Long.toString(b.getInt() & 0xffffffffL);
            case 3: return Long.toUnsignedString(b.getLong());
            case 4: return Float.toString(b.getFloat());
            case 5: return Double.toString(b.getDouble());
            case 6:
                return new String(data, unicode ? StandardCharsets.UTF_16LE : StandardCharsets.US_ASCII);
            default:
                StringBuilder sb = new StringBuilder();
                for (byte x : data)
                    sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", x & 0xff));
                return sb.toString();
        }
    }
}
