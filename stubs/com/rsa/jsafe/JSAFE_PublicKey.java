//  Stand-in for RSA BSAFE Crypto-J's JSAFE_PublicKey, which no registry serves: an RSA public key, held as the JDK's.
package com.rsa.jsafe;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

public final class JSAFE_PublicKey {

    RSAPublicKey key;

    JSAFE_PublicKey(RSAPublicKey key) {
        this.key = key;
    }

    public static JSAFE_PublicKey getInstance(String name, String implementation) {
        return new JSAFE_PublicKey(null);
    }

    public static JSAFE_PublicKey getInstance(String name, String implementation, FIPS140Context fips) {
        return getInstance(name, implementation);
    }

    //  Get {modulus, exponent}, unsigned big-endian, the modulus as many bytes as its bits/8...
    public byte[][] getKeyData() {
        return new byte[][] { unsigned(key.getModulus()), unsigned(key.getPublicExponent()) };
    }

    public void setKeyData(byte[][] data) throws JSAFE_Exception {
        final RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, data[0]), new BigInteger(1, data[1]));
        try {
            key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
        } catch (final GeneralSecurityException ex) {
            throw new JSAFE_Exception(ex);
        }
    }

    public void clearSensitiveData() {
        key = null;
    }

    private static byte[] unsigned(BigInteger value) {
        final byte[] bytes = value.toByteArray();
        return bytes[0] == 0 && bytes.length > 1 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }
}
