package com.ralnoro.net.crypto.rsa;

import com.rsa.jsafe.FIPS140Context;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_KeyPair;

import java.security.SecureRandom;
import java.util.ArrayDeque;

//  The factory of the RSA ciphers and of their keys and random bytes...
public final class RsaCrypto {

    //  Field definitions...
    final int						J;
    final int						S;
    final int						A;
    final String					D = "CBC";
    final String					F = "PKCS5Padding";
    final String					B = "MD5";
    final String					C = "PKCS1Block02Pad";
    final String					I = "Java";
    final int						Z = 65537;
    private final String			name;
    private final SecureRandom		random = new SecureRandom();
    private final ArrayDeque<RsaCipher>	closed = new ArrayDeque<>();

    public RsaCrypto(String algorithm, int rsaBits, int keyBits) {
        name = algorithm;
        J = rsaBits;
        S = keyBits;
        A = keyBits;
    }

    public String getName() {
        return name;
    }

    //  Hand out a cipher, a closed one if there is one...
    public synchronized RsaCipher getCipher() {
        final RsaCipher cipher = closed.poll();
        return cipher != null ? cipher : new RsaCipher(this);
    }

    //  Take a closed cipher back...
    synchronized void I(RsaCipher cipher) {
        closed.push(cipher);
    }

    //  Make an RSA key pair of the given size...
    JSAFE_KeyPair I(int bits, FIPS140Context fips) throws JSAFE_Exception {
        final JSAFE_KeyPair keyPair;
        if (fips != null) {
            keyPair = JSAFE_KeyPair.getInstance("RSA", I, fips);
        } else {
            keyPair = JSAFE_KeyPair.getInstance("RSA", I);
        }
        keyPair.generateInit(new int[] { bits, Z }, random);
        keyPair.generate();
        return keyPair;
    }

    //  Get the random source...
    SecureRandom I() {
        return random;
    }

    //  Fill part of an array with random bytes...
    void I(byte[] b, int off, int len) {
        final byte[] bytes = new byte[len];
        random.nextBytes(bytes);
        System.arraycopy(bytes, 0, b, off, len);
    }
}
