/*
 * Wraps the JCE AES cipher in ECB mode without padding for a single block; any failure is rethrown
 * as an unchecked IllegalStateException.
 */
package com.wa.amalgam.nokeSDK;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// AES-128 on one block: the first 16 bytes of state, in place. dir 1 encrypts, dir 0 decrypts.
public class aes {

    public static void aes_enc_dec(byte[] state, byte[] key, byte dir) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            // Any dir other than 1 decrypts, and only key bytes 0-15 are read.
            cipher.init(dir == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"));
            byte[] block = cipher.doFinal(state, 0, 16);
            System.arraycopy(block, 0, state, 0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
