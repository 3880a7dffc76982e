package org.selroren;

import java.util.ArrayList;
import java.util.HashMap;

/** The results of a TMemScan as ResultsFragment lists them, with each value as text. */
public class TFoundList {
    private final TMemScan memscan;
    private long[] addresses = new long[0];
    private int count;
    private ArrayList<cecore.Module> modules = new ArrayList<cecore.Module>();
    /** Values read so far, kept until refetchValueList. */
    private final HashMap<Integer, String> values = new HashMap<Integer, String>();

    public TFoundList(TMemScan memscan) {
        this.memscan = memscan;
    }

    /** Takes the scan's results and returns their count. */
    public long initialize() {
        addresses = memscan.addresses;
        count = memscan.count;
        modules = cecore.GetModuleList();
        values.clear();
        return count;
    }

    public void deinitialize() {
        addresses = new long[0];
        count = 0;
        values.clear();
    }

    public long getCount() {
        return count;
    }

    public long getAddress(int i) {
        return addresses[i];
    }

    public String getValue(int i) {
        String value = values.get(i);
        if (value == null) {
            value = ByteInterpreter.readAndParseAddress(addresses[i], getVarType(), getVarLength(), isUnicode());
            values.put(i, value);
        }
        return value;
    }

    public void refetchValueList() {
        values.clear();
    }

    private cecore.Module moduleOf(long address) {
        for (cecore.Module m : modules)
            if ((address >= m.base) && (address - m.base < m.size))
                return m;
        return null;
    }

    public boolean inModule(int i) {
        return moduleOf(addresses[i]) != null;
    }

    /** module+hexoffset inside a module, else the address in hex. */
    public String getAddressString(int i) {
        cecore.Module m = moduleOf(addresses[i]);
        return (m == null) ? Long.toHexString(addresses[i]) : m.name + "+" + Long.toHexString(addresses[i] - m.base);
    }

    public int getVarType() {
        return memscan.vartype;
    }

    public int getVarLength() {
        return memscan.length;
    }

    public boolean isUnicode() {
        return memscan.unicode;
    }
}
