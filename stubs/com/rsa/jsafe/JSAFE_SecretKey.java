//  Stand-in for RSA BSAFE Crypto-J's JSAFE_SecretKey, which no registry serves: a symmetric key's bytes.
package com.rsa.jsafe;

import java.security.SecureRandom;
import java.util.Arrays;

public final class JSAFE_SecretKey {

    private final String name;
    private int length;
    private SecureRandom random;
    private byte[] data = new byte[0];

    private JSAFE_SecretKey(String name) {
        this.name = name;
    }

    //  Get a key by name: DES, 3DES_EDE, RC2, RC4 or AES...
    public static JSAFE_SecretKey getInstance(String name, String implementation) {
        return new JSAFE_SecretKey(name);
    }

    public static JSAFE_SecretKey getInstance(String name, String implementation, FIPS140Context fips) {
        return getInstance(name, implementation);
    }

    //  Set the size of the key to make: bits[0], or for null the size of a DES or 3DES key...
    public void generateInit(int[] bits, SecureRandom random) {
        length = bits != null ? bits[0] / 8 : name.equals("DES") ? 8 : 24;
        this.random = random;
    }

    public void generate() {
        data = new byte[length];
        random.nextBytes(data);
    }

    public byte[] getSecretKeyData() {
        return data.clone();
    }

    public void setSecretKeyData(byte[] bytes, int offset, int len) {
        data = Arrays.copyOfRange(bytes, offset, offset + len);
    }

    public void clearSensitiveData() {
        Arrays.fill(data, (byte) 0);
    }
}
