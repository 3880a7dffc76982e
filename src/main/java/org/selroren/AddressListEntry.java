package org.selroren;

/** One row of the address list: an address, or a pointer chain from it, and the type shown there. */
public class AddressListEntry {
    public int index;
    public String description;
    public int vartype;
    public String addressString;
    public long baseAddress;
    /** The pointer chain's offsets in order; empty when the entry is no pointer. */
    public int[] offsets = new int[0];
    /** Characters of a string, bytes of an array of byte. */
    public int size = 1;
    public boolean isUnicode;

    /**
     * The address that addressString names, then for each offset the pointer read there plus
     * the offset; 0 when the name or a read fails.
     */
    public long getAddress() {
        long address = SymbolHandler.getAddressFromName(addressString);
        for (int i = 0; (i < offsets.length) && (address != 0); i++) {
            long[] result = cecore.ReadPointer(address);
            address = (result[1] == 1) ? result[0] + offsets[i] : 0;
        }
        return address;
    }

    public String getValue() {
        return ByteInterpreter.readAndParseAddress(getAddress(), vartype, size, isUnicode);
    }
}
