package com.ralnoro.net.crypto.rsa;

import java.text.MessageFormat;

//  The messages of the RSA cipher's errors...
final class RsaLocalizedError {

    //  Format the message with its arguments...
    static String format(String format, Object[] args) {
        // Single quotes in the format escape text; {0} takes args[0].
        return MessageFormat.format(format, args);
    }
}
