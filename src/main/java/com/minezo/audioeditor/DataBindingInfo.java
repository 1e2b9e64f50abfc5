/*
 * Declares an empty public class with no members or behavior.
 */
package com.minezo.audioeditor;

public class DataBindingInfo {
}
