//  Stand-in for RSA BSAFE Crypto-J's JSAFE_InvalidUseException, which no registry serves: a call the library does not allow.
package com.rsa.jsafe;

public class JSAFE_InvalidUseException extends JSAFE_Exception {

    private static final long serialVersionUID = 1L;

    public JSAFE_InvalidUseException(Throwable cause) {
        super(cause);
    }
}
