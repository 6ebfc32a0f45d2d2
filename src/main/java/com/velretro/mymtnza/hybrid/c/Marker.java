/*
 * Declares an empty public class with no fields or methods.
 */
package com.velretro.mymtnza.hybrid.c;

public class Marker {
}
