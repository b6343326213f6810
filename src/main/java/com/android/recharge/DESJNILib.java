/*
 * Declares the entry points of the native desjni library, which is loaded once when the class is
 * initialised. DES treats a return value of 0 from any of them as failure.
 */
package com.android.recharge;

public class DESJNILib
{
    static
    {
        System.loadLibrary("desjni");
    }

    public native static int CalcTripleMac(byte[] key, byte[] initData, int enDataLen, byte[] enData, byte[] mac);
    public native static int CalcSingleMac(byte[] key, byte[] initData, int enDataLen, byte[] enData, byte[] mac);
    public native static int DesDiversify(byte[] in, byte[] out, int datalen, byte[] key, int keylen);
    public native static int TripleDes(byte type, byte mode, byte[] in, byte[] out, int datalen, byte[] key, int keylen);
}
