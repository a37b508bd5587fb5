/*
 * Declares an empty class; it has no fields or methods.
 */
package com.galtarel.android.utils;

public class TextUtils {
}
