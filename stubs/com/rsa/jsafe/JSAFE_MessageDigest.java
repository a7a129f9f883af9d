//  Stand-in for RSA BSAFE Crypto-J's JSAFE_MessageDigest, which no registry serves: a digest, done by the JDK's MessageDigest.
package com.rsa.jsafe;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class JSAFE_MessageDigest {

    private final MessageDigest digest;

    private JSAFE_MessageDigest(MessageDigest digest) {
        this.digest = digest;
    }

    //  Get a digest by name: SHA512, SHA256, SHA1 or MD5...
    public static JSAFE_MessageDigest getInstance(String name, String implementation) {
        try {
            return new JSAFE_MessageDigest(MessageDigest.getInstance(name.replaceFirst("^SHA", "SHA-")));
        } catch (final NoSuchAlgorithmException ex) {
            throw new IllegalArgumentException(name, ex);
        }
    }

    public static JSAFE_MessageDigest getInstance(String name, String implementation, FIPS140Context fips) {
        return getInstance(name, implementation);
    }

    public int getDigestSize() {
        return digest.getDigestLength();
    }

    public void digestInit() {
        digest.reset();
    }

    public void digestUpdate(byte[] in, int offset, int length) {
        digest.update(in, offset, length);
    }

    //  Write the digest into out at offset...
    public int digestFinal(byte[] out, int offset) throws JSAFE_Exception {
        try {
            return digest.digest(out, offset, digest.getDigestLength());
        } catch (final DigestException ex) {
            throw new JSAFE_Exception(ex);
        }
    }

    public void clearSensitiveData() {
        digest.reset();
    }
}
