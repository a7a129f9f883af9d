//  Stand-in for RSA BSAFE Crypto-J's JSAFE_Exception, which no registry serves: the checked failure of its operations.
package com.rsa.jsafe;

public class JSAFE_Exception extends Exception {

    private static final long serialVersionUID = 1L;

    public JSAFE_Exception(Throwable cause) {
        super(cause);
    }
}
