/*
 * Declares an empty class in the wrappers package, without any members.
 */
package com.galtarel.android.wrappers;

public class Device {
}
