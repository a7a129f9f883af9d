//  Stand-in for the server end of RsaCipher's key exchange, another program that can't be had here.
//  It speaks ../shared/PROTOCOL.md on the JDK's javax.crypto and java.security directly, not on the
//  Crypto-J stand-in, so that each end checks the other.
package com.ralnoro.net.crypto.rsa.peer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class RsaPeer {

    //  Field definitions...
    private final SecureRandom		random = new SecureRandom();
    private final int				rsaBits;
    private final int				keyBits;
    private final int				flags;
    private final boolean			dualKey;
    private final String			transform;
    private final String			keyName;
    private final int				blockSize;
    private final int				keyLen;
    private final int				algId;
    private int						padLen;
    private MessageDigest			digest;
    private byte[]					ivA;
    private byte[]					ivB;
    private byte[]					keyA;
    private byte[]					keyB;
    private byte[]					clientIvA;
    private byte[]					clientIvB;
    private byte[]					clientKeyA;
    private byte[]					clientKeyB;

    //  Set up the peer: DES, TRIPLEDES, RC2, RC4 or AES, its RSA bits, its key bits and its flags...
    public RsaPeer(String algorithm, int rsaBits, int keyBits, int flags) {
        this.rsaBits = rsaBits;
        this.keyBits = algorithm.equals("AES") ? 256 : keyBits;
        this.flags = flags;
        dualKey = (flags & 1) != 0;
        if (algorithm.equals("DES")) {
            transform = "DES/CBC/PKCS5Padding";
            keyLen = 8;
            algId = 0x6601;
        } else if (algorithm.equals("TRIPLEDES")) {
            transform = "DESede/CBC/PKCS5Padding";
            keyLen = 24;
            algId = 0x6603;
        } else if (algorithm.equals("RC2")) {
            transform = "RC2/CBC/PKCS5Padding";
            keyLen = keyBits / 8;
            algId = 0x6602;
        } else if (algorithm.equals("RC4")) {
            transform = "ARCFOUR";
            keyLen = keyBits / 8;
            algId = 0x6801;
        } else {
            transform = "AES/CBC/PKCS5Padding";
            keyLen = 32;
            algId = 0x6610;
        }
        keyName = transform.split("/")[0];
        blockSize = algorithm.equals("RC4") ? 0 : algorithm.equals("AES") ? 16 : 8;
    }

    //  Exchange the session keys with the client...
    public void keyExchange(InputStream inStream, OutputStream outStream) throws IOException, GeneralSecurityException {
        final DataInputStream in = new DataInputStream(inStream);
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buf);

        //  Exchange the size records and choose the digest...
        out.writeBytes("SIZ");
        out.write(0);
        out.writeInt(0);
        out.writeInt(rsaBits);
        out.writeInt(keyBits);
        out.writeInt(0);
        out.writeInt(flags);
        out.writeInt(0);
        send(buf, outStream);
        final DataInputStream size = record(in, 28);
        size.skipBytes(12);
        padLen = (size.readInt() - keyBits) / 8;
        size.skipBytes(4);
        final int clientFlags = size.readInt();
        if ((clientFlags & 512) != 0 && (flags & 4096) != 0) {
            digest = MessageDigest.getInstance("SHA-512");
        } else if ((clientFlags & 256) != 0 && (flags & 2048) != 0) {
            digest = MessageDigest.getInstance("SHA-256");
        } else if ((clientFlags & 128) != 0 && (flags & 1024) != 0) {
            digest = MessageDigest.getInstance("SHA-1");
        } else {
            digest = MessageDigest.getInstance("MD5");
        }

        //  Exchange the public keys...
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(new RSAKeyGenParameterSpec(rsaBits, RSAKeyGenParameterSpec.F4), random);
        final KeyPair keyPair = generator.generateKeyPair();
        final byte[] signed = ((RSAPublicKey) keyPair.getPublic()).getModulus().toByteArray();
        final byte[] modulus = Arrays.copyOfRange(signed, signed.length - rsaBits / 8, signed.length);
        out.writeBytes("PUB");
        out.write(1);
        out.writeInt(0);
        out.writeInt(0x06020000);
        out.writeInt(0xa400);
        out.writeBytes("RSA1");
        out.writeInt(rsaBits);
        out.writeInt(65537);
        out.write(modulus);
        send(buf, outStream);
        final DataInputStream pub = record(in, 28 + rsaBits / 8);
        pub.skipBytes(24);
        final BigInteger exponent = BigInteger.valueOf(pub.readInt());
        final byte[] clientModulus = new byte[rsaBits / 8];
        pub.readFully(clientModulus);
        final PublicKey clientKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, clientModulus), exponent));

        //  Read the client's IVs and session keys...
        final int ivLen = blockSize > 0 ? blockSize : 8;
        final DataInputStream sec = record(in, 8 + 2 * ivLen + (dualKey ? 2 : 1) * (12 + rsaBits / 8));
        sec.skipBytes(8);
        clientIvA = new byte[ivLen];
        sec.readFully(clientIvA);
        clientIvB = new byte[ivLen];
        sec.readFully(clientIvB);
        final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        clientKeyA = readKey(sec, rsa);
        clientKeyB = dualKey ? readKey(sec, rsa) : null;

        //  Make and send our own, with the phase 2 digest...
        ivA = new byte[ivLen];
        ivB = new byte[ivLen];
        keyA = new byte[keyLen + padLen];
        random.nextBytes(keyA);
        if (blockSize > 0) {
            random.nextBytes(ivA);
            if (dualKey) {
                random.nextBytes(ivB);
            }
        }
        out.writeBytes("SEC");
        out.write(1);
        out.writeInt(0);
        out.write(ivA);
        out.write(ivB);
        rsa.init(Cipher.ENCRYPT_MODE, clientKey, random);
        writeKey(out, rsa, keyA);
        if (dualKey) {
            keyB = new byte[keyLen + padLen];
            random.nextBytes(keyB);
            writeKey(out, rsa, keyB);
        }
        out.write(hash(rev(clientKeyA), rev(clientKeyB), clientModulus, rev(keyA), rev(keyB), modulus, "phase 2".getBytes(StandardCharsets.US_ASCII)));
        send(buf, outStream);

        //  Check the client's phase 3 digest...
        final byte[] phase3 = hash(rev(keyA), rev(keyB), clientModulus, modulus, "phase 3".getBytes(StandardCharsets.US_ASCII));
        if (!MessageDigest.isEqual(phase3, record(in, phase3.length).readAllBytes())) {
            throw new GeneralSecurityException("The phase 3 digest does not match.");
        }
    }

    //  Write one message of plain bytes as RsaCipher.decrypt reads it...
    public void encrypt(byte[] plain, OutputStream out) throws IOException, GeneralSecurityException {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        salt(keyA, buf);
        if (dualKey) {
            salt(keyB, buf);
            final byte[] sig = hash(rev(keyA), plain);
            buf.write(crypt(Cipher.ENCRYPT_MODE, keyB, ivB, sig, 0, sig.length));
        }
        buf.write(crypt(Cipher.ENCRYPT_MODE, keyA, ivA, plain, 0, plain.length));
        send(buf, out);
    }

    //  Read one message of length bytes that RsaCipher.encrypt wrote, and return its plain bytes...
    public byte[] decrypt(InputStream in, int length) throws IOException, GeneralSecurityException {
        final byte[] message = record(new DataInputStream(in), length).readAllBytes();
        int index = 0;
        System.arraycopy(message, index, clientKeyA, keyLen, padLen);
        index += padLen;
        byte[] sig = null;
        if (dualKey) {
            System.arraycopy(message, index, clientKeyB, keyLen, padLen);
            index += padLen;
            final int sigLen = digest.getDigestLength();
            final int sigSize = blockSize > 0 ? (sigLen / blockSize + 1) * blockSize : sigLen;
            sig = crypt(Cipher.DECRYPT_MODE, clientKeyB, clientIvB, message, index, sigSize);
            index += sigSize;
        }
        final byte[] plain = crypt(Cipher.DECRYPT_MODE, clientKeyA, clientIvA, message, index, length - index);
        if (sig != null && !MessageDigest.isEqual(sig, hash(rev(clientKeyA), plain))) {
            throw new GeneralSecurityException("The message digest does not match.");
        }
        return plain;
    }

    //  Read a session key, leaving room for the salt...
    private byte[] readKey(DataInputStream in, Cipher rsa) throws IOException, GeneralSecurityException {
        in.skipBytes(12);
        final byte[] block = new byte[rsaBits / 8];
        in.readFully(block);
        return Arrays.copyOf(rsa.doFinal(block), keyLen + padLen);
    }

    //  Write a session key's first keyLen bytes...
    private void writeKey(DataOutputStream out, Cipher rsa, byte[] key) throws IOException, GeneralSecurityException {
        out.writeInt(0x01020000);
        out.writeInt(algId);
        out.writeInt(0xa400);
        out.write(rsa.doFinal(key, 0, keyLen));
    }

    //  Put fresh salt into the key and write it...
    private void salt(byte[] key, ByteArrayOutputStream buf) {
        final byte[] salt = new byte[padLen];
        random.nextBytes(salt);
        System.arraycopy(salt, 0, key, keyLen, padLen);
        buf.write(salt, 0, padLen);
    }

    //  Encrypt or decrypt with a fresh cipher, from the key and IV...
    private byte[] crypt(int mode, byte[] key, byte[] iv, byte[] data, int offset, int length) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance(transform);
        final SecretKeySpec spec = new SecretKeySpec(key, keyName);
        if (blockSize == 0) {
            cipher.init(mode, spec);
        } else if (keyName.equals("RC2")) {
            cipher.init(mode, spec, new RC2ParameterSpec(keyBits, iv));
        } else {
            cipher.init(mode, spec, new IvParameterSpec(iv));
        }
        return cipher.doFinal(data, offset, length);
    }

    //  Digest the parts that are there...
    private byte[] hash(byte[]... parts) {
        for (final byte[] part : parts) {
            if (part != null) {
                digest.update(part);
            }
        }
        return digest.digest();
    }

    //  The first keyLen bytes of a key, reversed...
    private byte[] rev(byte[] key) {
        if (key == null) {
            return null;
        }
        final byte[] reverse = new byte[keyLen];
        for (int i = 0; i < keyLen; ++i) {
            reverse[i] = key[keyLen - 1 - i];
        }
        return reverse;
    }

    private static DataInputStream record(DataInputStream in, int length) throws IOException {
        final byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    private static void send(ByteArrayOutputStream buf, OutputStream out) throws IOException {
        buf.writeTo(out);
        out.flush();
        buf.reset();
    }
}
