//  Stand-in for RSA BSAFE Crypto-J's CryptoJ, which no registry serves: the library's entry, here always FIPS-capable.
package com.rsa.jsafe;

public final class CryptoJ {

    //  Get the FIPS 140 context of the library...
    public static FIPS140Context getFIPS140Context() throws JSAFE_InvalidUseException {
        return new FIPS140Context(1);
    }
}
