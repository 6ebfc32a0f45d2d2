/*
 * Stand-in for the hidden-string lookup (the part of it that reads the hidden table). The app
 * hides its own settings (server address, app code, account) from the reader, and this project
 * decodes none of them: there are no hidden l/ assets here, and this class reads nothing and
 * holds no value in their place. Welcome.gg is its only caller.
 */
package com.velretro.mymtnza.hybrid.c;

import android.content.Context;

import java.util.Arrays;

public class r {

    /** Widest index that Welcome.gg cuts a single character out of an entry at. */
    private static final int WIDTH = 128;

    /** Every entry is blank: as wide as the table, with nothing in it. */
    public static String r3(String name, Context ctx) {
        char[] blank = new char[WIDTH];
        Arrays.fill(blank, ' ');
        return new String(blank);
    }

    /** The hidden data itself is not there. */
    public static String r4(String path, Context ctx) {
        return null;
    }
}
