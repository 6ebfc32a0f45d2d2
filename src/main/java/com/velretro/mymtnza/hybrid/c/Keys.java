/*
 * Holds two public, mutable static strings, hexKeyOne and hexKeyTwo, with no behaviour.
 */
package com.velretro.mymtnza.hybrid.c;

public class Keys {
  public static String hexKeyOne = "KEY_ONE_PLACEHOLDER";
  public static String hexKeyTwo = "KEY_TWO_PLACEHOLDER";
}
