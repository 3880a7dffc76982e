package org.selroren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** How scanned values become bytes and read bytes become text, type by type. */
public class ValuesTest {

    static byte[] bytes(int... b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++)
            r[i] = (byte) b[i];
        return r;
    }

    @Test
    public void valuesBecomeLittleEndianBytesOfTheirType() {
        assertArrayEquals(bytes(0xff), TMemScan.valueToBytes("-1", 0, false));
        assertArrayEquals(bytes(0x2c, 0x01), TMemScan.valueToBytes(" 300 ", 1, false));
        assertArrayEquals(bytes(0x15, 0xcd, 0x5b, 0x07), TMemScan.valueToBytes("123456789", 2, false));
        assertArrayEquals(bytes(0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff), TMemScan.valueToBytes("18446744073709551615", 3, false));
        assertArrayEquals(bytes(0, 0, 0xc0, 0x3f), TMemScan.valueToBytes("1.5", 4, false));
        assertArrayEquals(bytes(0, 0, 0, 0, 0, 0, 0xf8, 0x3f), TMemScan.valueToBytes("1.5", 5, false));
        assertArrayEquals(bytes('H', 'i'), TMemScan.valueToBytes("Hi", 6, false));
        assertArrayEquals(bytes('H', 0, 'i', 0), TMemScan.valueToBytes("Hi", 6, true));
        assertArrayEquals(bytes(0x12, 0xab, 0), TMemScan.valueToBytes("12 AB 00", 8, false));

        String[][] invalid = {{"12x", "2"}, {"", "6"}, {"1FF", "8"}, {"-1", "8"}, {"", "2"}};
        for (String[] v : invalid) {
            try {
                TMemScan.valueToBytes(v[0], Integer.parseInt(v[1]), false);
                fail(v[0] + " as type " + v[1]);
            } catch (NumberFormatException expected) {
                // refused
            }
        }
    }

    @Test
    public void bytesShowAsTextOfTheirType() {
        assertEquals("255", ByteInterpreter.bytesToString(bytes(0xff), 0, false));
        assertEquals("65535", ByteInterpreter.bytesToString(bytes(0xff, 0xff), 1, false));
        assertEquals("4294967295", ByteInterpreter.bytesToString(bytes(0xff, 0xff, 0xff, 0xff), 2, false));
        assertEquals("18446744073709551615", ByteInterpreter.bytesToString(bytes(0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff), 3, false));
        assertEquals("1.5", ByteInterpreter.bytesToString(bytes(0, 0, 0xc0, 0x3f), 4, false));
        assertEquals("1.5", ByteInterpreter.bytesToString(bytes(0, 0, 0, 0, 0, 0, 0xf8, 0x3f), 5, false));
        assertEquals("Hi", ByteInterpreter.bytesToString(bytes('H', 0, 'i', 0), 6, true));
        assertEquals("12 AB 00", ByteInterpreter.bytesToString(bytes(0x12, 0xab, 0), 8, false));
        assertEquals(28, ByteInterpreter.byteSize(6, 14, true));
        assertEquals("???", ByteInterpreter.readAndParseAddress(8, 2));
    }
}
