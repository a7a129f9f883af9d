/*
 * A checked exception for a cipher failure, built from either a message or an underlying cause.
 */
package com.ralnoro.net.crypto;

//  A failure of a cipher...
public class CryptoException extends Exception {

    private static final long serialVersionUID = 1L;

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }
}
