//  Stand-in for RSA BSAFE Crypto-J's JSAFE_SymmetricCipher, which no registry serves: a block or stream cipher, done by the JDK's Cipher.
package com.rsa.jsafe;

import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class JSAFE_SymmetricCipher {

    private final Cipher cipher;
    private final String keyName;
    private final int effectiveBits;
    private AlgorithmParameterSpec params;
    private byte[] keyData;

    private JSAFE_SymmetricCipher(Cipher cipher, String keyName, int effectiveBits) {
        this.cipher = cipher;
        this.keyName = keyName;
        this.effectiveBits = effectiveBits;
    }

    //  Get a cipher by name: DES, 3DES_EDE, RC2-<effective bits> or AES256 with /mode/padding, or RC4...
    public static JSAFE_SymmetricCipher getInstance(String name, String implementation) {
        // The implementation argument is ignored here, while Crypto-J reads it as the device list,
        // such as Java, that picks the implementation.
        final String[] parts = name.split("/", 2);
        String keyName = parts[0];
        int effectiveBits = 0;
        if (keyName.startsWith("RC2-")) {
            effectiveBits = Integer.parseInt(keyName.substring(4));
            keyName = "RC2";
        } else if (keyName.equals("3DES_EDE")) {
            keyName = "DESede";
        } else if (keyName.equals("AES256")) {
            keyName = "AES";
        } else if (keyName.equals("RC4")) {
            keyName = "ARCFOUR";
        }
        try {
            final Cipher cipher = Cipher.getInstance(parts.length > 1 ? keyName + "/" + parts[1] : keyName);
            return new JSAFE_SymmetricCipher(cipher, keyName, effectiveBits);
        } catch (final GeneralSecurityException ex) {
            throw new IllegalArgumentException(name, ex);
        }
    }

    /**
     * The FIPS140Context is ignored here, while Crypto-J uses it to set the FIPS 140 mode of the
     * cipher.
     */
    public static JSAFE_SymmetricCipher getInstance(String name, String implementation, FIPS140Context fips) {
        return getInstance(name, implementation);
    }

    public void setIV(byte[] iv, int offset, int length) {
        if (effectiveBits > 0) {
            params = new RC2ParameterSpec(effectiveBits, Arrays.copyOfRange(iv, offset, offset + length));
        } else {
            params = new IvParameterSpec(iv, offset, length);
        }
    }

    //  Get the cipher text size of length plain bytes, padded to whole blocks...
    public int getOutputBufferSize(int length) {
        final int block = cipher.getBlockSize();
        return block == 0 ? length : (length / block + 1) * block;
    }

    public void encryptInit(JSAFE_SecretKey key) throws JSAFE_Exception {
        keyData = key.getSecretKeyData();
        start(Cipher.ENCRYPT_MODE);
    }

    //  Start again from the same key and IV...
    public void encryptReInit() throws JSAFE_Exception {
        start(Cipher.ENCRYPT_MODE);
    }

    public int encryptUpdate(byte[] in, int offset, int length, byte[] out, int outOffset) {
        return copy(cipher.update(in, offset, length), out, outOffset);
    }

    public int encryptFinal(byte[] out, int outOffset) throws JSAFE_Exception {
        return finish(out, outOffset);
    }

    public void decryptInit(JSAFE_SecretKey key) throws JSAFE_Exception {
        keyData = key.getSecretKeyData();
        start(Cipher.DECRYPT_MODE);
    }

    public void decryptReInit() throws JSAFE_Exception {
        start(Cipher.DECRYPT_MODE);
    }

    public int decryptUpdate(byte[] in, int offset, int length, byte[] out, int outOffset) {
        return copy(cipher.update(in, offset, length), out, outOffset);
    }

    public int decryptFinal(byte[] out, int outOffset) throws JSAFE_Exception {
        return finish(out, outOffset);
    }

    public void clearSensitiveData() {
        if (keyData != null) {
            Arrays.fill(keyData, (byte) 0);
        }
    }

    private void start(int mode) throws JSAFE_Exception {
        try {
            cipher.init(mode, new SecretKeySpec(keyData, keyName), params);
        } catch (final GeneralSecurityException ex) {
            throw new JSAFE_Exception(ex);
        }
    }

    private int finish(byte[] out, int outOffset) throws JSAFE_Exception {
        try {
            return copy(cipher.doFinal(), out, outOffset);
        } catch (final GeneralSecurityException ex) {
            throw new JSAFE_Exception(ex);
        }
    }

    //  Copy a result into out at outOffset, writing only its bytes...
    static int copy(byte[] result, byte[] out, int outOffset) {
        if (result == null) {
            return 0;
        }
        System.arraycopy(result, 0, out, outOffset, result.length);
        return result.length;
    }
}
