package org.selroren;

import java.util.ArrayList;

/** The one address list of the app; an entry's index is its place in the list. */
public class AddressList {
    private static final ArrayList<AddressListEntry> entries = new ArrayList<AddressListEntry>();

    public static void AddEntry(AddressListEntry ale) {
        ale.index = entries.size();
        entries.add(ale);
    }

    /** The entry at index, or null outside the list. */
    public static AddressListEntry GetEntry(int index) {
        return ((index >= 0) && (index < entries.size())) ? entries.get(index) : null;
    }

    /** Removes the entry and renumbers the ones after it. */
    public static void DeleteEntry(int index) {
        entries.remove(index);
        for (int i = index; i < entries.size(); i++)
            entries.get(i).index = i;
    }

    public static int GetCount() {
        return entries.size();
    }
}
