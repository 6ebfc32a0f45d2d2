/*
 * Stand-in for the hidden-string lookup (the part of it that turns a hidden entry into its
 * value). The project decodes none of the app's hidden strings, so this decodes nothing: every
 * value is missing (null), and what asks for one stops there. Welcome.gg is its only caller.
 */
package com.velretro.mymtnza.hybrid.c;

/**
 * The one method returns null whatever it is given.
 */
public class E {

    /**
     * Both arguments are ignored; every call yields null.
     */
    public String d(String data, String key) {
        return null;
    }
}
