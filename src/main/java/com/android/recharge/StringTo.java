/*
 * Bundles a byte array, one byte and two ints as public fields.
 */
package com.android.recharge;

public class StringTo {
    public byte[] array;
    public byte ch;
    public int number;
    public int array_len;
}
