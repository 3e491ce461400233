// Small stand-in written for this project for the maker's com.indra17.lib library, which is served nowhere.
package com.indra17.lib;

import java.io.File;
import java.util.Comparator;

public class Utils {
    // Files by name, ascending.
    public static class NameAsc implements Comparator<File> {
        @Override
        public int compare(File a, File b) {
            return a.getName().compareTo(b.getName());
        }
    }
}
