/*
 * Holds only the data-binding id _all, whose value is zero.
 */
package com.minezo.audioeditor;

public class BR {
  public static final int _all = 0;
}
