package org.selroren;

/**
 * Turns an address string into an address of the opened process: a hex number, a module name,
 * or module+hexoffset, with the modules from cecore. 0 when the string names nothing.
 */
public class SymbolHandler {

    public static long getAddressFromName(String name) {
        name = name.trim();
        for (cecore.Module m : cecore.GetModuleList())
            if (m.name.equals(name))
                return m.base;

        try {
            // The last plus splits, as module names such as libstdc++.so.6 hold pluses too.
            int plus = name.lastIndexOf('+');
            if (plus > 0) {
                long base = getAddressFromName(name.substring(0, plus));
                return (base == 0) ? 0 : base + Long.parseUnsignedLong(name.substring(plus + 1).trim(), 16);
            }
            return Long.parseUnsignedLong(name, 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
