//  Stand-in for RSA BSAFE Crypto-J's JSAFE_AsymmetricCipher, which no registry serves: RSA with PKCS #1 v1.5 padding, done by the JDK's Cipher.
package com.rsa.jsafe;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import javax.crypto.Cipher;

public final class JSAFE_AsymmetricCipher {

    private final Cipher cipher;
    private Key key;
    private SecureRandom random;

    private JSAFE_AsymmetricCipher(Cipher cipher) {
        this.cipher = cipher;
    }

    //  Get a cipher by name: RSA/PKCS1Block02Pad...
    public static JSAFE_AsymmetricCipher getInstance(String name, String implementation) {
        // Only this one name is accepted, and the implementation argument is ignored; Crypto-J
        // instead reads it as the device list, such as Java, that picks the implementation.
        if (!name.equals("RSA/PKCS1Block02Pad")) {
            throw new IllegalArgumentException(name);
        }
        try {
            return new JSAFE_AsymmetricCipher(Cipher.getInstance("RSA/ECB/PKCS1Padding"));
        } catch (final GeneralSecurityException ex) {
            throw new IllegalArgumentException(name, ex);
        }
    }

    /**
     * The FIPS140Context is ignored here, while Crypto-J uses it to set the FIPS 140 mode of the
     * object.
     */
    public static JSAFE_AsymmetricCipher getInstance(String name, String implementation, FIPS140Context fips) {
        return getInstance(name, implementation);
    }

    public void encryptInit(JSAFE_PublicKey publicKey, SecureRandom random) throws JSAFE_Exception {
        key = publicKey.key;
        this.random = random;
        start(Cipher.ENCRYPT_MODE);
    }

    public byte[] encryptUpdate(byte[] in, int offset, int length) {
        final byte[] out = cipher.update(in, offset, length);
        return out != null ? out : new byte[0];
    }

    public byte[] encryptFinal() throws JSAFE_Exception {
        return finish();
    }

    public void encryptReInit() throws JSAFE_Exception {
        start(Cipher.ENCRYPT_MODE);
    }

    public void decryptInit(JSAFE_PrivateKey privateKey) throws JSAFE_Exception {
        key = privateKey.key;
        start(Cipher.DECRYPT_MODE);
    }

    public int decryptUpdate(byte[] in, int offset, int length, byte[] out, int outOffset) {
        return JSAFE_SymmetricCipher.copy(cipher.update(in, offset, length), out, outOffset);
    }

    public int decryptFinal(byte[] out, int outOffset) throws JSAFE_Exception {
        return JSAFE_SymmetricCipher.copy(finish(), out, outOffset);
    }

    public void decryptReInit() throws JSAFE_Exception {
        start(Cipher.DECRYPT_MODE);
    }

    public void clearSensitiveData() {
        key = null;
    }

    private void start(int mode) throws JSAFE_Exception {
        try {
            cipher.init(mode, key, random);
        } catch (final GeneralSecurityException ex) {
            throw new JSAFE_Exception(ex);
        }
    }

    private byte[] finish() throws JSAFE_Exception {
        try {
            return cipher.doFinal();
        } catch (final GeneralSecurityException ex) {
            throw new JSAFE_Exception(ex);
        }
    }
}
