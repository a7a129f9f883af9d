//  Stand-in for RSA BSAFE Crypto-J's FIPS140Context, which no registry serves: a FIPS 140 mode, which only records the mode asked for.
package com.rsa.jsafe;

public final class FIPS140Context {

    private final int mode;

    FIPS140Context(int mode) {
        this.mode = mode;
    }

    //  Get the context in the given mode...
    public FIPS140Context setMode(int mode) {
        return new FIPS140Context(mode);
    }
}
