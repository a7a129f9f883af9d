//  Stand-in for RSA BSAFE Crypto-J's JSAFE_PrivateKey, which no registry serves: an RSA private key, held as the JDK's.
package com.rsa.jsafe;

import java.security.PrivateKey;

public final class JSAFE_PrivateKey {

    PrivateKey key;

    JSAFE_PrivateKey(PrivateKey key) {
        this.key = key;
    }

    public void clearSensitiveData() {
        key = null;
    }
}
