//  Stand-in for RSA BSAFE Crypto-J's JSAFE_KeyPair, which no registry serves: an RSA key pair, made by the JDK's KeyPairGenerator.
package com.rsa.jsafe;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;

public final class JSAFE_KeyPair {

    private int[] params;
    private SecureRandom random;
    private KeyPair keyPair;

    /**
     * Both arguments are ignored and every pair made is RSA, while Crypto-J takes the algorithm
     * from the name and the device list from implementation.
     */
    public static JSAFE_KeyPair getInstance(String name, String implementation) {
        return new JSAFE_KeyPair();
    }

    public static JSAFE_KeyPair getInstance(String name, String implementation, FIPS140Context fips) {
        return getInstance(name, implementation);
    }

    //  Set the pair to make: {bits, public exponent}...
    public void generateInit(int[] params, SecureRandom random) {
        this.params = params;
        this.random = random;
    }

    public void generate() throws JSAFE_Exception {
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(new RSAKeyGenParameterSpec(params[0], BigInteger.valueOf(params[1])), random);
            keyPair = generator.generateKeyPair();
        } catch (final GeneralSecurityException ex) {
            throw new JSAFE_Exception(ex);
        }
    }

    public JSAFE_PublicKey getPublicKey() {
        return new JSAFE_PublicKey((RSAPublicKey) keyPair.getPublic());
    }

    public JSAFE_PrivateKey getPrivateKey() {
        return new JSAFE_PrivateKey(keyPair.getPrivate());
    }
}
