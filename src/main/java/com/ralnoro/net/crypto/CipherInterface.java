package com.ralnoro.net.crypto;

import java.io.InputStream;
import java.io.OutputStream;

//  A cipher that seals messages on a stream...
public interface CipherInterface {

    //  Get the cipher text length of a message of length plain bytes...
    int getCipherTextLength(int length);

    //  Get the maximum plain text length for length cipher bytes...
    int getMaxPlainTextLength(int length);

    //  Encrypt one message to the stream, returning the bytes written...
    int encrypt(byte[] inBuf, int inBufOffset, int length, OutputStream out);

    //  Decrypt one message of length bytes from the stream, returning the plain text length...
    int decrypt(InputStream in, int length, byte[] outBuf, int outBufOffset);

    //  Close the cipher...
    void close();
}
