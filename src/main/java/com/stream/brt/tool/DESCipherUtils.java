/*
 * Encrypts data with single DES in ECB mode without padding, and turns an int table such as a key
 * constant into the byte array that DESKeySpec takes.
 */
package com.stream.brt.tool;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加密，数据须已补齐到8字节的整数倍
 */
public class DESCipherUtils {

    public static byte[] encrypt(byte[] data, byte[] key) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            // With NoPadding, doFinal throws unless data.length is a multiple of 8, and the catch
            // below rethrows that; a 16-byte input gives 16 bytes out.
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, factory.generateSecret(new DESKeySpec(key)));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static byte[] arrayIntToByte(int[] values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps only the low 8 bits, so 0x142 becomes 0x42 and 255 becomes -1.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}
