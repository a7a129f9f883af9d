package com.ralnoro.net.crypto.rsa;

import com.rsa.jsafe.FIPS140Context;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_KeyPair;

import java.security.SecureRandom;
import java.util.ArrayDeque;

//  The factory of the RSA ciphers and of their keys and random bytes...
public final class RsaCrypto {

    //  Field definitions...
    final int						rsaBits;
    final int						keyBits;
    final String					blockMode = "CBC";
    final String					padding = "PKCS5Padding";
    final String					defaultDigest = "MD5";
    final String					rsaPadding = "PKCS1Block02Pad";
    final String					implementation = "Java";
    final int						publicExponent = 65537;
    private final String			name;
    private final SecureRandom		random = new SecureRandom();
    /**
     * A LIFO stack of ciphers given back through release: push and poll both work at the head, so
     * getCipher hands out the most recently closed cipher first.
     */
    private final ArrayDeque<RsaCipher>	closed = new ArrayDeque<>();

    public RsaCrypto(String algorithm, int rsaBits, int keyBits) {
        name = algorithm;
        this.rsaBits = rsaBits;
        this.keyBits = keyBits;
    }

    public String getName() {
        return name;
    }

    //  Hand out a cipher, a closed one if there is one...
    public synchronized RsaCipher getCipher() {
        // poll gives null on an empty stack, and only then is a new cipher made; both methods lock
        // this factory, which guards the stack.
        final RsaCipher cipher = closed.poll();
        return cipher != null ? cipher : new RsaCipher(this);
    }

    //  Take a closed cipher back...
    synchronized void release(RsaCipher cipher) {
        // Nothing here checks whether the cipher is already on the stack, so each cipher must be
        // released once per use.
        closed.push(cipher);
    }

    //  Make an RSA key pair of the given size...
    JSAFE_KeyPair generateKeyPair(int bits, FIPS140Context fips) throws JSAFE_Exception {
        final JSAFE_KeyPair keyPair;
        if (fips != null) {
            keyPair = JSAFE_KeyPair.getInstance("RSA", implementation, fips);
        } else {
            keyPair = JSAFE_KeyPair.getInstance("RSA", implementation);
        }
        // The array holds the modulus size and the public exponent, which is always 65537 here.
        keyPair.generateInit(new int[] { bits, publicExponent }, random);
        keyPair.generate();
        return keyPair;
    }

    //  Get the random source...
    SecureRandom getRandom() {
        return random;
    }

    //  Fill part of an array with random bytes...
    void nextBytes(byte[] b, int off, int len) {
        // The bytes go through a fresh array so that only b[off, off + len) changes; a negative
        // len or a range past the end of b throws.
        final byte[] bytes = new byte[len];
        random.nextBytes(bytes);
        System.arraycopy(bytes, 0, b, off, len);
    }
}
