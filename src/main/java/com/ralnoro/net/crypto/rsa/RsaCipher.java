/*
 * Negotiates fresh symmetric session keys with a peer over a pair of streams by wrapping them with
 * newly generated RSA key pairs, then encrypts and decrypts messages with those keys through the
 * JSAFE library. keyExchange must run before anything else. It trades a size record, then RSA
 * public keys, then RSA-wrapped session keys with IVs, checks the peer's digest over both sides'
 * keys, and sends back its own digest. It leaves the ciphers, keys, digest and buffers in fields
 * that encrypt and decrypt share, which is why both are synchronized. close wipes that material
 * and calls release on the owning RsaCrypto.
 */
package com.ralnoro.net.crypto.rsa;

import com.rsa.jsafe.CryptoJ;
import com.rsa.jsafe.FIPS140Context;
import com.rsa.jsafe.JSAFE_AsymmetricCipher;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_KeyPair;
import com.rsa.jsafe.JSAFE_MessageDigest;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SymmetricCipher;
import com.ralnoro.net.crypto.CipherInterface;
import com.ralnoro.net.crypto.CryptoException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds both directions of one negotiated channel: dataCipher1 and dataCipher3 encrypt with the
 * local keys A and B, and dataCipher2 and dataCipher4 decrypt with the peer's keys, held in C and
 * D.
 */
public final class RsaCipher implements CipherInterface {

    //  Field definitions...
    private static final byte[]		rsaMagic = { 0x52, 0x53, 0x41, 0x31 };
	/**
	 * Three-byte tag that opens the size record, followed by version byte 0; the reader checks
	 * only the low byte of the first int, which is that version byte.
	 */
	private static final byte[]		sizeMagic = { 0x53, 0x49, 0x5a };
	/**
	 * Tag for the public key record, followed by version byte 1.
	 */
	private static final byte[]		pubMagic = { 0x50, 0x55, 0x42 };
	/**
	 * Tag for the session key record, followed by version byte 1.
	 */
	private static final byte[]		secMagic = { 0x53, 0x45, 0x43 };
    private RsaCrypto				crypto;
    private String					algorithm;
    /**
     * Taken from the peer's size record rather than from crypto.rsaBits, so it sizes both the
     * generated key pair and every RSA block that is read.
     */
    private int						rsaBits;
    /**
     * The peer's announced symmetric key bits; it sets keyLen for RC2 and RC4 and feeds padLen.
     */
    private int						effectiveBits;
    /**
     * peerOptions and peerParam are read from the peer and written into the next size record this
     * instance sends.
     */
    private int						peerOptions;
    /**
     * Bit 1 selects dual-key mode, bits 1024, 2048 and 4096 allow a digest, and bits 32 and 64
     * steer the FIPS mode.
     */
    private int						peerFlags;
    private int						peerParam;
    /**
     * Shared by keyExchange, encrypt and decrypt; each use starts with digestInit.
     */
    private JSAFE_MessageDigest		digest;
    /**
     * dataCipher1 encrypts messages with key A and dataCipher2 decrypts them with key C;
     * dataCipher3 and dataCipher4 do the same for the encrypted digest in dual-key mode.
     */
    private JSAFE_SymmetricCipher	dataCipher1;
    private JSAFE_SymmetricCipher	dataCipher2;
    private JSAFE_SymmetricCipher	dataCipher3;
    private JSAFE_SymmetricCipher	dataCipher4;
    /**
     * A and B are generated locally; C and D are loaded from the peer's decrypted keys in bufA and
     * bufB.
     */
    private JSAFE_SecretKey			sessionKeyA;
    private JSAFE_SecretKey			sessionKeyB;
    private JSAFE_SecretKey			sessionKeyC;
    private JSAFE_SecretKey			sessionKeyD;
    /**
     * Full local key bytes; only the first keyLen bytes are RSA-wrapped, and encrypt refills the
     * rest with random bytes on each message.
     */
    private byte[]					secretA;
    private byte[]					secretB;
    /**
     * Peer's keys: the first keyLen bytes come from RSA decryption, and decrypt copies each
     * message's clear pad into the remainder.
     */
    private byte[]					bufA;
    private byte[]					bufB;
    /**
     * Reversed copies of the first keyLen bytes, used only as digest input so that both sides hash
     * the same bytes in the same order.
     */
    private byte[]					secretARev;
    private byte[]					bufARev;
    /**
     * Scratch space for the last digest computed; in decrypt it holds the sender's decrypted
     * digest.
     */
    private byte[]					digestOut;
    /**
     * Grown on demand; both start at max(sigSize, 256) bytes.
     */
    private byte[]					decBuf;
    private byte[]					encBuf;
    private int						blockSize;
    private int						digestSize;
    /**
     * Ciphertext size of one encrypted digest; it stays 0 unless dualKey is set.
     */
    private int						sigSize;
    /**
     * Count of key bytes sent in the clear at the start of each message for each key.
     */
    private int						padLen;
    /**
     * Count of key bytes that are RSA-wrapped, reversed and digested.
     */
    private int						keyLen;
    private boolean					dualKey;
    private String					asymName;
    private String					symName;
    private String					digestName;

    /**
     * Names start as "Unknown" so toString has something to print before keyExchange runs.
     */
    protected RsaCipher(RsaCrypto rsaCrypto) {
        crypto = rsaCrypto;
        algorithm = crypto.getName();
        asymName = "Unknown";
        symName = "Unknown";
        digestName = "Unknown";
    }

    //  Exchange the session keys...
    public final void keyExchange(InputStream inStream, OutputStream outStream) {
        //  Initialize the local variables...
    	ByteArrayOutputStream buf = new ByteArrayOutputStream(320);
        // Each outgoing record is built in buf and written to outStream in one call; bytes starts
        // at 384 and is replaced whenever an incoming record is larger.
        final DataOutputStream out = new DataOutputStream(buf);
        byte[] bytes = new byte[384];
        // readFully blocks until the exact record length arrives, or throws EOFException.
        final DataInputStream in = new DataInputStream(inStream);
        String symAlgorithm = null;
        String algName = null;
        JSAFE_AsymmetricCipher asymCipher = null;
        int keyBytes = 0;
        JSAFE_PrivateKey privKey = null;
        JSAFE_PublicKey pubKey = null;
        JSAFE_PublicKey peerPubKey = null;
        byte[][] pubKeyData = null;
        byte[][] peerPubKeyData = null;
        byte[] ivA = null;
        byte[] ivB = null;
        byte[] ivC = null;
        byte[] ivD = null;
        byte[] reverseB = null;
        byte[] bufRevB = null;
        // Failures are held here so the finally block can wipe temporaries before anything is
        // rethrown.
        CryptoException cryptoError = null;
        IOException ioError = null;
        RuntimeException runError = null;
        Error error = null;

        //  Get the FIPS context...
        FIPS140Context fips = null;
        // A JSAFE_InvalidUseException or a NoSuchMethodError leaves fips null, so every factory
        // below uses the plain getInstance overload, fipsFlags stays 0 and the digest falls back
        // to crypto.defaultDigest.
        try {
            fips = CryptoJ.getFIPS140Context();
        } catch (final JSAFE_InvalidUseException ex) {
        } catch (final NoSuchMethodError ex) {}

        //  See if we have to use FIPS...
        int fipsFlags = 0;
        if (fips != null) {
            // 904 is 512 + 256 + 128 + 8, so all three digest bits tested against peerFlags below
            // are offered.
            fipsFlags = 904;
        }
        // AES always announces 256 bits, whatever crypto.keyBits holds; this value also feeds
        // padLen.
        int symKeyBits = crypto.keyBits;
        if (algorithm.equals("AES")) {
            symKeyBits = 256;
        }

        //  Create the key size data out buffer...
        try {
            // The size record is 28 bytes: three tag bytes, version byte 0, status int 0, then
            // five ints, namely RSA bits, symmetric bits, options, FIPS flags and param.
            out.write(sizeMagic);
            out.write(0);
            out.writeInt(0);
            out.writeInt(crypto.rsaBits);
            out.writeInt(symKeyBits);
            out.writeInt(peerOptions);
            out.writeInt(fipsFlags);
            out.writeInt(peerParam);
            buf.writeTo(outStream);
            outStream.flush();

            //  Read the size exchange data...
            in.readFully(bytes, 0, 28);
            final ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes);
            final DataInputStream bufIn = new DataInputStream(byteIn);
            if ((bufIn.readInt() & 255) != 0) {
                final String emsg = RsaLocalizedError.format("{0}: Bad key size record version.", new Object[] { "crypto.rsa.R00.ex.fmt" });
                throw new CryptoException(emsg);
            }
            if (bufIn.readInt() != 0) {
                final String emsg = RsaLocalizedError.format("{0}: Bad key size exchange status.", new Object[] { "crypto.rsa.R01.ex.fmt" });
                throw new CryptoException(emsg);
            }
            // From here on the peer's RSA size is used; the local crypto.rsaBits is only
            // announced.
            rsaBits = bufIn.readInt();
            effectiveBits = bufIn.readInt();
            // These overwrite the fields that were just written out, so the next exchange on this
            // instance sends them back.
            peerOptions = bufIn.readInt();
            peerFlags = bufIn.readInt();
            peerParam = bufIn.readInt();
            
            //  Select the symmetric algorithm parameters...
            int[] keyParams = null;
            int algId = 0;
            
            // Each branch fixes the full key size, the number of bytes to wrap, the ID placed in
            // the session record and the cipher name; keyParams stays null for DES and TRIPLEDES.
            if (algorithm.equals("DES")) {
            	symAlgorithm = "DES";
                keyBytes = 8;
                keyLen = keyBytes;
                algId = 0x6601;
                algName = symAlgorithm + "/" + crypto.blockMode + "/" + crypto.padding;
                blockSize = 8;
            }
            else if (algorithm.equals("TRIPLEDES")) {
            	symAlgorithm = "3DES_EDE";
                keyBytes = 24;
                keyLen = keyBytes;
                algId = 0x6603;
                algName = symAlgorithm + "/" + crypto.blockMode + "/" + crypto.padding;
                blockSize = 8;
            }
            else if (algorithm.equals("RC2")) {
                // For RC2, keyBits 128 and effectiveBits 40 give 16-byte keys with 5 bytes
                // RSA-wrapped, and padLen later becomes (128 - 40) / 8 = 11.
                symAlgorithm = "RC2";
                keyBytes = crypto.keyBits / 8;
                keyLen = effectiveBits / 8;
                algId = 0x6602;
                keyParams = new int[1];
                keyParams[0] = crypto.keyBits;
                algName = symAlgorithm + '-' + effectiveBits + "/" + crypto.blockMode + "/" + crypto.padding;
                blockSize = 8;
            }
            else if (algorithm.equals("RC4")) {
                // RC4 gets no mode, padding or IVs, and blockSize is not assigned on this path.
                symAlgorithm = "RC4";
                keyBytes = crypto.keyBits / 8;
                keyLen = effectiveBits / 8;
                algId = 0x6801;
                keyParams = new int[1];
                keyParams[0] = crypto.keyBits;
                algName = symAlgorithm;
            }
            else {
                // Any algorithm name not matched above uses AES-256.
                symAlgorithm = "AES";
                keyBytes = 32;
                keyLen = keyBytes;
                algId = 0x6610;
                keyParams = new int[1];
                keyParams[0] = 256;
                algName = symAlgorithm + "256" + "/" + crypto.blockMode + "/" + crypto.padding;
            	blockSize = 16;
            }
            symName = algName;

            try {
                //  Select the digest name...
                boolean defaultDigest = false;
                // A digest is negotiated only when both this side's fipsFlags and peerFlags have
                // the matching bit, checked strongest first; otherwise the default is used and
                // that fact is recorded for the mode choice.
                if ((fipsFlags & 512) != 0 && (peerFlags & 4096) != 0) {
                    digestName = "SHA512";
                } else if ((fipsFlags & 256) != 0 && (peerFlags & 2048) != 0) {
                    digestName = "SHA256";
                } else if ((fipsFlags & 128) != 0 && (peerFlags & 1024) != 0) {
                    digestName = "SHA1";
                }
                else {
                    digestName = crypto.defaultDigest;
                    defaultDigest = true;
                }

                //  If available, set the FIPS mode...
                if (fips != null) {
                    // Mode 0 applies when peer bit 64 is set, or when bit 32 is set with AES and a
                    // negotiated digest; mode 1 applies otherwise. The returned context is used by
                    // every later factory.
                    if ((peerFlags & 64) != 0 || ((peerFlags & 32) != 0 && algorithm.equals("AES") && !defaultDigest)) {
                        fips = fips.setMode(0);
                    } else {
                        fips = fips.setMode(1);
                    }
                }

                //  Create a message digest...
                digest = newDigest(digestName, crypto.implementation, fips);
                // digestSize also fixes how many digest bytes are expected at the end of the
                // peer's session record.
                digestSize = digest.getDigestSize();
                digestOut = new byte[digestSize];

                //  Create the data ciphers...
                dataCipher1 = newSymmetric(algName, crypto.implementation, fips);
                dataCipher2 = newSymmetric(algName, crypto.implementation, fips);
                dualKey = false;
                // Peer flag bit 1 enables dual-key mode: a second key pair of ciphers that encrypt
                // and decrypt a digest carried with each message.
                if ((peerFlags & 1) != 0) {
                    dualKey = true;
                    dataCipher3 = newSymmetric(algName, crypto.implementation, fips);
                    dataCipher4 = newSymmetric(algName, crypto.implementation, fips);
                }

                //  Generate the key pair...
                final JSAFE_KeyPair keyPair = crypto.generateKeyPair(rsaBits, fips);
                pubKey = keyPair.getPublicKey();
                privKey = keyPair.getPrivateKey();
                pubKeyData = pubKey.getKeyData();

                //  Create the public key data buffer...
                buf.reset();
                // Public key record: tag, version 1, status int, four type bytes, ID int, RSA tag,
                // bit count and exponent, making 28 header bytes, then the modulus.
                out.write(pubMagic);
                out.write(1);
                out.writeInt(0);
                out.write(6);
                out.write(2);
                out.writeShort(0);
                out.writeInt(0xa400);
                out.write(rsaMagic);
                out.writeInt(rsaBits);
                out.writeInt(crypto.publicExponent);
                out.write(pubKeyData[0]);
                buf.writeTo(outStream);
                outStream.flush();

                //  Read the public key data...
                int keyRecLen = 28;
                // For example, 2048 bits gives 28 + 256 = 284 bytes, which fits in 384; 4096 bits
                // gives 540 and replaces the buffer.
                keyRecLen += rsaBits / 8;
                if (keyRecLen > bytes.length) {
                    bytes = new byte[keyRecLen];
                }
                in.readFully(bytes, 0, keyRecLen);
                final ByteArrayInputStream byteIn2 = new ByteArrayInputStream(bytes);
                final DataInputStream bufIn2 = new DataInputStream(byteIn2);
                if ((bufIn2.readInt() & 255) != 1) {
                    final String emsg = RsaLocalizedError.format("{0}: Bad public key record version.", new Object[] { "crypto.rsa.R02.ex.fmt" });
                    throw new CryptoException(emsg);
                }
                if (bufIn2.readInt() != 0) {
                    final String emsg = RsaLocalizedError.format("{0}: Bad public key exchange status.", new Object[] { "crypto.rsa.R03.ex.fmt" });
                    throw new CryptoException(emsg);
                }
                // The remaining 20 header bytes, including the peer's exponent, are skipped
                // without checks.
                bufIn2.skipBytes(20);
                peerPubKeyData = new byte[2][];
                peerPubKeyData[0] = new byte[rsaBits / 8];
                bufIn2.readFully(peerPubKeyData[0]);
                // The local key's second component is reused for the peer's key, so both sides
                // must use the same public exponent.
                peerPubKeyData[1] = pubKeyData[1];
                peerPubKey = newPublicKey("RSA", crypto.implementation, fips);
                peerPubKey.setKeyData(peerPubKeyData);

                //  Create the RSA asymmetric cipher...
                asymName = "RSA/" + crypto.rsaPadding;
                asymCipher = newAsymmetric(asymName, crypto.implementation, fips);

                //  Create the initialization vectors (except for RC4).
                if (!algorithm.equals("RC4")) {
                    ivA = new byte[blockSize];
                    crypto.nextBytes(ivA, 0, blockSize);
                    ivC = new byte[blockSize];
                    if (dualKey) {
                        ivB = new byte[blockSize];
                        crypto.nextBytes(ivB, 0, blockSize);
                        ivD = new byte[blockSize];
                    }
                }
                
                //  Generate the session keys...
                sessionKeyA = newSecretKey(symAlgorithm, crypto.implementation, fips);
                sessionKeyA.generateInit(keyParams, crypto.getRandom());
                sessionKeyA.generate();
                secretA = sessionKeyA.getSecretKeyData();
                secretARev = reverse(secretA, 0, keyLen);
                bufA = new byte[keyBytes];
                if (dualKey) {
                    sessionKeyB = newSecretKey(symAlgorithm, crypto.implementation, fips);
                    sessionKeyB.generateInit(keyParams, crypto.getRandom());
                    sessionKeyB.generate();
                    secretB = sessionKeyB.getSecretKeyData();
                    reverseB = reverse(secretB, 0, keyLen);
                    bufB = new byte[keyBytes];
                }

                //  Create the session key data out buffer...
                buf.reset();
                // Session record: tag, version 1, status int, two IV slots of blockSize each (16
                // zero bytes for RC4), then one 12-byte header plus RSA block per key.
                out.write(secMagic);
                out.write(1);
                out.writeInt(0);
                if (!algorithm.equals("RC4")) {
                    out.write(ivA);
                    if (dualKey) {
                        out.write(ivB);
                    } else {
                        writeZeros(out, blockSize);
                    }
                } else {
                    writeZeros(out, 16);
                }
                // Only the first keyLen bytes of secretA are wrapped; for RC2 with a pad, the rest
                // travels in the clear with each message.
                out.write(1);
                out.write(2);
                out.writeShort(0);
                out.writeInt(algId);
                out.writeInt(0xa400);
                asymCipher.encryptInit(peerPubKey, crypto.getRandom());
                out.write(asymCipher.encryptUpdate(secretA, 0, keyLen));
                out.write(asymCipher.encryptFinal());
                if (dualKey) {
                    out.write(1);
                    out.write(2);
                    out.writeShort(0);
                    out.writeInt(algId);
                    out.writeInt(0xa400);
                    // encryptReInit reuses the peer's public key for the second key.
                    asymCipher.encryptReInit();
                    out.write(asymCipher.encryptUpdate(secretB, 0, keyLen));
                    out.write(asymCipher.encryptFinal());
                }
                buf.writeTo(outStream);
                outStream.flush();

                //  Read the session key data...
                keyRecLen = 8;
                keyRecLen += blockSize * 2;
                keyRecLen += 12;
                keyRecLen += digestSize;
                keyRecLen += rsaBits / 8;
                // For RC4, blockSize adds nothing here and the 16 fixed bytes are counted instead.
                if (algorithm.equals("RC4")) {
                	keyRecLen += 16;
                }
                if (dualKey) {
                    keyRecLen += 12;
                    keyRecLen += rsaBits / 8;
                }
                if (keyRecLen > bytes.length) {
                    bytes = new byte[keyRecLen];
                }
                in.readFully(bytes, 0, keyRecLen);
                final ByteArrayInputStream byteIn3 = new ByteArrayInputStream(bytes);
                final DataInputStream bufIn3 = new DataInputStream(byteIn3);
                if ((bufIn3.readInt() & 255) != 1) {
                    final String emsg = RsaLocalizedError.format("{0}: Bad session key record version.", new Object[] { "crypto.rsa.R04.ex.fmt" });
                    throw new CryptoException(emsg);
                }
                if (bufIn3.readInt() != 0) {
                    final String emsg = RsaLocalizedError.format("{0}: Bad session key exchange status.", new Object[] { "crypto.rsa.R05.ex.fmt" });
                    throw new CryptoException(emsg);
                }
                if (!algorithm.equals("RC4")) {
                    bufIn3.readFully(ivC);
                    if (dualKey) {
                        bufIn3.readFully(ivD);
                    } else {
                        bufIn3.skipBytes(blockSize);
                    }
                } else {
                	bufIn3.skipBytes(16);
                }
                // The 12-byte key header is skipped, so the peer's algorithm ID is not compared.
                bufIn3.skipBytes(12);
                final byte[] cipherBuf = new byte[rsaBits / 8];

                
                //  Get the peer's first session key...
                bufIn3.readFully(cipherBuf);
                asymCipher.decryptInit(privKey);
                // The decrypted key lands at the start of bufA; bytes past keyLen stay zero until
                // decrypt copies a message pad into them.
                int bufLen = asymCipher.decryptUpdate(cipherBuf, 0, cipherBuf.length, bufA, 0);
                asymCipher.decryptFinal(bufA, bufLen);
                bufARev = reverse(bufA, 0, keyLen);

                //  Get the peer's second session key...
                if (dualKey) {
                    bufIn3.skipBytes(12);
                    bufIn3.readFully(cipherBuf);
                    asymCipher.decryptReInit();
                    bufLen = asymCipher.decryptUpdate(cipherBuf, 0, cipherBuf.length, bufB, 0);
                    asymCipher.decryptFinal(bufB, bufLen);
                    bufRevB = reverse(bufB, 0, keyLen);
                }

                //  Read and check the digest...
                final byte[] peerSignature = new byte[digestSize];
                bufIn3.readFully(peerSignature);
                digest.digestInit();
                digest.digestUpdate(secretARev, 0, secretARev.length);
                if (dualKey) {
                    digest.digestUpdate(reverseB, 0, reverseB.length);
                }
                digest.digestUpdate(pubKeyData[0], 0, pubKeyData[0].length);
                digest.digestUpdate(bufARev, 0, bufARev.length);
                if (dualKey) {
                    digest.digestUpdate(bufRevB, 0, bufRevB.length);
                }
                digest.digestUpdate(peerPubKeyData[0], 0, peerPubKeyData[0].length);
                final byte[] digInit = { 112, 104, 97, 115, 101, 32, 50 };
                digest.digestUpdate(digInit, 0, digInit.length);
                digest.digestFinal(digestOut, 0);
                if (!sameBytes(digestOut, peerSignature)) {
                    final String emsg = RsaLocalizedError.format("{0}: The session key message was altered in transit.", new Object[] { "crypto.rsa.R06.ex.fmt" });
                    throw new CryptoException(emsg);
                }
                // The reply digest covers the peer's reversed keys, this side's modulus, the
                // peer's modulus and a second label that differs from the first only in its last
                // byte; it is sent raw, outside any record.
                digest.digestInit();
                digest.digestUpdate(bufARev, 0, bufARev.length);
                if (dualKey) {
                    digest.digestUpdate(bufRevB, 0, bufRevB.length);
                }
                digest.digestUpdate(pubKeyData[0], 0, pubKeyData[0].length);
                digest.digestUpdate(peerPubKeyData[0], 0, peerPubKeyData[0].length);
                final byte[] digInit2 = { 112, 104, 97, 115, 101, 32, 51 };
                digest.digestUpdate(digInit2, 0, digInit2.length);
                digest.digestFinal(digestOut, 0);
                outStream.write(digestOut);
                outStream.flush();
                // C and D receive key data only when the data ciphers are bound, from bufA and
                // bufB.
                sessionKeyC = newSecretKey(symAlgorithm, crypto.implementation, fips);
                if (dualKey) {
                    sessionKeyD = newSecretKey(symAlgorithm, crypto.implementation, fips);
                }

                //  Set the initialization vectors...
                if (!algorithm.equals("RC4")) {
                    dataCipher1.setIV(ivA, 0, ivA.length);
                    dataCipher2.setIV(ivC, 0, ivC.length);
                	if (dualKey) {
                    dataCipher3.setIV(ivB, 0, ivB.length);
                    dataCipher4.setIV(ivD, 0, ivD.length);
                	}
                }

                //  Set the work buffer lengths...
                if (dualKey) {
                    // Computed only in dual-key mode; otherwise sigSize stays 0 and workLen is
                    // 256.
                    sigSize = dataCipher1.getOutputBufferSize(digestSize);
                }
                int workLen = Math.max(sigSize, 256);
                encBuf = new byte[workLen];
                decBuf = new byte[workLen];
                // AES with effectiveBits 256 gives 0; RC2 with 128 and 40 bits gives 11.
                padLen = (symKeyBits - effectiveBits) / 8;

                //  Initialize the data ciphers...
                if (algorithm.equals("DES") || algorithm.equals("TRIPLEDES") || padLen == 0) {
                    dataCipher1.encryptInit(sessionKeyA);
                    sessionKeyC.setSecretKeyData(bufA, 0, bufA.length);
                    dataCipher2.decryptInit(sessionKeyC);
                    if (dualKey) {
                        dataCipher3.encryptInit(sessionKeyB);
                        sessionKeyD.setSecretKeyData(bufB, 0, bufB.length);
                        dataCipher4.decryptInit(sessionKeyD);
                    }
                }
            } catch (final JSAFE_Exception ex2) {
                cryptoError = new CryptoException(ex2);
            } catch (final IOException ex3) {
                ioError = ex3;
            } catch (final CryptoException ex4) {
                cryptoError = ex4;
            } catch (final RuntimeException ex5) {
                runError = ex5;
            } catch (final Error ex6) {
                error = ex6;
            } finally {
                // Wipes the RSA objects, both key-data arrays, all IVs and the reversed B copies;
                // peerPubKeyData[1] is the same array as pubKeyData[1], so it is zeroed twice.
                if (asymCipher != null) {
                    asymCipher.clearSensitiveData();
                }
                if (privKey != null) {
                    privKey.clearSensitiveData();
                }
                if (pubKey != null) {
                    pubKey.clearSensitiveData();
                }
                if (peerPubKey != null) {
                    peerPubKey.clearSensitiveData();
                }
                if (pubKeyData != null) {
                    for (int k = 0; k < pubKeyData.length; ++k) {
                        if (pubKeyData[k] != null) {
                            for (int l = 0; l < pubKeyData[k].length; ++l) {
                                pubKeyData[k][l] = 0;
                            }
                        }
                    }
                }
                if (peerPubKeyData != null) {
                    for (int k = 0; k < peerPubKeyData.length; ++k) {
                        if (peerPubKeyData[k] != null) {
                            for (int l = 0; l < peerPubKeyData[k].length; ++l) {
                                peerPubKeyData[k][l] = 0;
                            }
                        }
                    }
                }
                if (ivA != null) {
                    for (int k = 0; k < ivA.length; ++k) {
                        ivA[k] = 0;
                    }
                }
                if (ivB != null) {
                    for (int k = 0; k < ivB.length; ++k) {
                        ivB[k] = 0;
                    }
                }
                if (ivC != null) {
                    for (int k = 0; k < ivC.length; ++k) {
                        ivC[k] = 0;
                    }
                }
                if (ivD != null) {
                    for (int k = 0; k < ivD.length; ++k) {
                        ivD[k] = 0;
                    }
                }
                if (reverseB != null) {
                    for (int k = 0; k < reverseB.length; ++k) {
                        reverseB[k] = 0;
                    }
                }
                if (bufRevB != null) {
                    for (int k = 0; k < bufRevB.length; ++k) {
                        bufRevB[k] = 0;
                    }
                }
            }
            // At most one of these is set, because only one catch clause runs.
            if (cryptoError != null) {
                throw cryptoError;
            }
            if (ioError != null) {
                throw ioError;
            }
            if (runError != null) {
                throw runError;
            }
            if (error != null) {
                throw error;
            }
        } catch (final Throwable ex7) {
            throw rethrow(ex7);
        }
    }

    //  Get the cipher text length...
    @Override
    public final int getCipherTextLength(int length) {
        // Matches encrypt's layout: pad, padded ciphertext, and in dual-key mode the encrypted
        // digest plus the second pad.
        int ctLen = padLen;
        if (!algorithm.equals("RC4")) {
        	// The + binds tighter than &, so this rounds length + blockSize down to a multiple of
        	// blockSize: length 20 with blockSize 16 gives 36 & -16 = 32, and length 16 gives a
        	// full extra block, 32.
        	ctLen += length + blockSize & -blockSize;
        } else {
        	ctLen += length;
        }
        if (dualKey) {
            ctLen += sigSize + padLen;
        }
        return ctLen;
    }

    //  Get the maximum plain text length...
    @Override
    public final int getMaxPlainTextLength(int length) {
        // Subtracts only the fixed overhead, not block padding, and clamps at 0; for example, 100
        // bytes with padLen 11, sigSize 32 and dual-key gives 100 - 11 - 43 = 46.
        int ptLen = length - padLen;
        if (dualKey) {
            ptLen -= sigSize + padLen;
        }
        ptLen = Math.max(ptLen, 0);
        return ptLen;
    }

    //  Encrypt the message...
    @Override
    public final synchronized int encrypt(byte[] inBuf, int inBufOffset, int length, OutputStream out) {
        // Writes, in order, A's pad, B's pad, the encrypted digest and the ciphertext; decrypt
        // reads the same order.
        int sigLen = 0;
        int index = 0;
        try {
            if (padLen > 0) {
                // Refreshes the clear tail of key A with random bytes and sends it, so the key
                // bound below changes with each message.
                crypto.nextBytes(secretA, keyLen, padLen);
                out.write(secretA, keyLen, padLen);
                index += padLen;
                if (dualKey) {
                    crypto.nextBytes(secretB, keyLen, padLen);
                    out.write(secretB, keyLen, padLen);
                    index += padLen;
                }
            }
            // The digest covers reversed key A and the plaintext and is encrypted under B; the
            // receiver checks it against its bufARev.
            if (dualKey) {
                digest.digestInit();
                digest.digestUpdate(secretARev, 0, secretARev.length);
                digest.digestUpdate(inBuf, inBufOffset, length);
                digest.digestFinal(digestOut, 0);
                // RC2 with a pad and RC4 rebind the key on every call; the other cases restart the
                // cipher bound in keyExchange.
                if (algorithm.equals("RC2") && padLen > 0 || algorithm.equals("RC4")) {
                    sessionKeyB.setSecretKeyData(secretB, 0, secretB.length);
                    dataCipher3.encryptInit(sessionKeyB);
                } else {
                    dataCipher3.encryptReInit();
                }
                int encLen = dataCipher3.encryptUpdate(digestOut, 0, digestOut.length, encBuf, 0);
                encLen += dataCipher3.encryptFinal(encBuf, encLen);
                out.write(encBuf, 0, encLen);
                sigLen = encLen;
            }
            if (algorithm.equals("RC2") && padLen > 0 || algorithm.equals("RC4")) {
                sessionKeyA.setSecretKeyData(secretA, 0, secretA.length);
                dataCipher1.encryptInit(sessionKeyA);
            } else {
                dataCipher1.encryptReInit();
            }
            // Ensures encBuf can hold the padded output for this length.
            final int outBufLen = dataCipher1.getOutputBufferSize(length);
            if (encBuf.length < outBufLen) {
                encBuf = new byte[outBufLen];
            }
            int encLen = dataCipher1.encryptUpdate(inBuf, inBufOffset, length, encBuf, 0);
            encLen += dataCipher1.encryptFinal(encBuf, encLen);
            out.write(encBuf, 0, encLen);
            out.flush();
            // Counts everything written, including pads and the encrypted digest.
            return encLen + index + sigLen;
        } catch (final JSAFE_Exception ex) {
            throw rethrow(new CryptoException(ex));
        } catch (final Throwable ex2) {
            throw rethrow(ex2);
        }
    }

    //  Decrypt the message...
    @Override
    public final synchronized int decrypt(InputStream in, int length, byte[] outBuf, int outBufOffset) {
        try {
            // length must cover a whole message as written by encrypt; reading loops because read
            // can return fewer bytes, and end of stream raises EOFException.
            if (decBuf.length < length) {
                decBuf = new byte[length];
            }
            int totalLen = 0;
            do {
                final int len = in.read(decBuf, totalLen, length - totalLen);
                if (len < 0) {
                    throw new EOFException();
                }
                totalLen += len;
            } while (totalLen < length);
            int index = 0;
            try {
                // Pads are copied into the tails of bufA and bufB in the order encrypt wrote them.
                if (padLen > 0) {
                    for (int k = 0; k < padLen; ++k) {
                        bufA[keyLen + k] = decBuf[index + k];
                    }
                    index += padLen;
                    if (dualKey) {
                        for (int k = 0; k < padLen; ++k) {
                            bufB[keyLen + k] = decBuf[index + k];
                        }
                        index += padLen;
                    }
                }
                if (dualKey) {
                    if (algorithm.equals("RC2") && padLen > 0 || algorithm.equals("RC4")) {
                        sessionKeyD.setSecretKeyData(bufB, 0, bufB.length);
                        dataCipher4.decryptInit(sessionKeyD);
                    } else {
                        dataCipher4.decryptReInit();
                    }
                    // Exactly sigSize bytes are decrypted into digestOut; the count returned by
                    // decryptFinal is not used.
                    int decLen = dataCipher4.decryptUpdate(decBuf, index, sigSize, digestOut, 0);
                    dataCipher4.decryptFinal(digestOut, decLen);
                    index += sigSize;
                }
                if (algorithm.equals("RC2") && padLen > 0 || algorithm.equals("RC4")) {
                    sessionKeyC.setSecretKeyData(bufA, 0, bufA.length);
                    dataCipher2.decryptInit(sessionKeyC);
                } else {
                    dataCipher2.decryptReInit();
                }
                // All remaining bytes are ciphertext; outBuf must have room for the plaintext from
                // outBufOffset onward.
                int decLen = dataCipher2.decryptUpdate(decBuf, index, length - index, outBuf, outBufOffset);
                decLen += dataCipher2.decryptFinal(outBuf, outBufOffset + decLen);
                // bufARev here equals the sender's secretARev, so matching plaintext yields the
                // same digest.
                if (dualKey) {
                    final byte[] msgDigest = new byte[digestOut.length];
                    digest.digestInit();
                    digest.digestUpdate(bufARev, 0, bufARev.length);
                    digest.digestUpdate(outBuf, outBufOffset, decLen);
                    digest.digestFinal(msgDigest, 0);
                    if (!sameBytes(msgDigest, digestOut)) {
                        final String emsg = RsaLocalizedError.format("{0}: The message was altered in transit.", new Object[] { "crypto.rsa.R07.ex.fmt" });
                        throw new CryptoException(emsg);
                    }
                }
                return decLen;
            } catch (final JSAFE_Exception ex) {
                throw new CryptoException(ex);
            }
        } catch (final Throwable ex2) {
            throw rethrow(ex2);
        }
    }

    //  Close the cipher...
    @Override
    public final void close() {
        // Ciphers and the digest are nulled so a repeated close skips them; later encrypt or
        // decrypt calls then fail on null.
        if (dataCipher1 != null) {
            dataCipher1.clearSensitiveData();
            dataCipher1 = null;
        }
        if (dataCipher3 != null) {
            dataCipher3.clearSensitiveData();
            dataCipher3 = null;
        }
        if (dataCipher2 != null) {
            dataCipher2.clearSensitiveData();
            dataCipher2 = null;
        }
        if (dataCipher4 != null) {
            dataCipher4.clearSensitiveData();
            dataCipher4 = null;
        }
        if (sessionKeyA != null) {
            sessionKeyA.clearSensitiveData();
        }
        if (sessionKeyB != null) {
            sessionKeyB.clearSensitiveData();
        }
        if (sessionKeyC != null) {
            sessionKeyC.clearSensitiveData();
        }
        if (sessionKeyD != null) {
            sessionKeyD.clearSensitiveData();
        }
        if (secretA != null) {
            for (int i = 0; i < secretA.length; ++i) {
                secretA[i] = 0;
            }
        }
        if (secretB != null) {
            for (int i = 0; i < secretB.length; ++i) {
                secretB[i] = 0;
            }
        }
        if (bufA != null) {
            for (int i = 0; i < bufA.length; ++i) {
                bufA[i] = 0;
            }
        }
        if (bufB != null) {
            for (int i = 0; i < bufB.length; ++i) {
                bufB[i] = 0;
            }
        }
        if (secretARev != null) {
            for (int i = 0; i < secretARev.length; ++i) {
                secretARev[i] = 0;
            }
        }
        if (bufARev != null) {
            for (int i = 0; i < bufARev.length; ++i) {
                bufARev[i] = 0;
            }
        }
        if (digest != null) {
            digest.clearSensitiveData();
            digest = null;
        }
        // Called only after all local key material has been wiped.
        crypto.release(this);
    }

    //  Get the configuration information...
    @Override
    public final String toString() {
        // Before keyExchange this prints
        // "Asymmetric=Unknown/0|Symmetric=Unknown|Digester=Unknown".
        final StringBuffer buffer = new StringBuffer(1024);
        buffer.append("Asymmetric=").append(asymName);
        buffer.append("/").append(rsaBits).append("|");
        buffer.append("Symmetric=").append(symName).append("|");
        buffer.append("Digester=").append(digestName);
        return buffer.toString();
    }

    //  Reverse the bytes in an array...
    private static byte[] reverse(byte[] bytes, int offset, int length) {
        // Returns a new array holding bytes[offset, offset + length) in reverse order, or null for
        // null input; {1, 2, 3} with offset 0 and length 3 gives {3, 2, 1}.
        byte[] reverse;
        if (bytes == null) {
            reverse = null;
        } else {
            int i = 0;
            int j = offset + length;
            for (reverse = new byte[length]; j-- > offset;) {
                reverse[i++] = bytes[j];
            }
        }
        return reverse;
    }

    //  Compare bytes in one array to bytes in another...
    private static boolean sameBytes(byte[] bytes1, byte[] bytes2) {
        // Two nulls count as equal; a single null or a length mismatch counts as different;
        // otherwise the loop stops at the first differing byte.
        boolean equal;
        if (bytes1 == null && bytes2 == null) {
            equal = true;
        } else if (bytes1 == null || bytes2 == null) {
            equal = false;
        } else if (bytes1.length != bytes2.length) {
            equal = false;
        } else {
            equal = true;
            for (int i = 0; i < bytes1.length; ++i) {
                if (bytes1[i] != bytes2[i]) {
                    equal = false;
                    break;
                }
            }
        }
        return equal;
    }

    //  Write zero bytes...
    private static void writeZeros(DataOutputStream out, int length) throws IOException {
        // Writes whole ints first, then single bytes; 10 gives two ints and two bytes.
        while (length >= 4) {
            out.writeInt(0);
            length -= 4;
        }
        while (length >= 1) {
            out.write(0);
            --length;
        }
    }

    //  Create the message digest...
    private static JSAFE_MessageDigest newDigest(String algorithm, String implementation, FIPS140Context fips) {
        // newDigest and the four factories below use the overload that takes the FIPS context when
        // one exists, and the plain overload otherwise.
        JSAFE_MessageDigest digest;
        if (fips != null) {
            digest = JSAFE_MessageDigest.getInstance(algorithm, implementation, fips);
        } else {
            digest = JSAFE_MessageDigest.getInstance(algorithm, implementation);
        }
        return digest;
    }

    //  Create the symmetric cipher...
    private static JSAFE_SymmetricCipher newSymmetric(String algorithm, String implementation, FIPS140Context fips) {
        JSAFE_SymmetricCipher cipher;
        if (fips != null) {
            cipher = JSAFE_SymmetricCipher.getInstance(algorithm, implementation, fips);
        } else {
            cipher = JSAFE_SymmetricCipher.getInstance(algorithm, implementation);
        }
        return cipher;
    }

    //  Create the public key...
    private static JSAFE_PublicKey newPublicKey(String algorithm, String implementation, FIPS140Context fips) {
        JSAFE_PublicKey key;
        if (fips != null) {
            key = JSAFE_PublicKey.getInstance(algorithm, implementation, fips);
        } else {
            key = JSAFE_PublicKey.getInstance(algorithm, implementation);
        }
        return key;
    }

    //  Create the asymmetric cipher...
    private static JSAFE_AsymmetricCipher newAsymmetric(String algorithm, String implementation, FIPS140Context fips) {
        JSAFE_AsymmetricCipher cipher;
        if (fips != null) {
            cipher = JSAFE_AsymmetricCipher.getInstance(algorithm, implementation, fips);
        } else {
            cipher = JSAFE_AsymmetricCipher.getInstance(algorithm, implementation);
        }
        return cipher;
    }

    //  Create the secret key...
    private static JSAFE_SecretKey newSecretKey(String algorithm, String implementation, FIPS140Context fips) {
        JSAFE_SecretKey key;
        if (fips != null) {
            key = JSAFE_SecretKey.getInstance(algorithm, implementation, fips);
        } else {
            key = JSAFE_SecretKey.getInstance(algorithm, implementation);
        }
        return key;
    }

    //  Rethrow any throwable without declaring it...
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets any Throwable, checked or not, leave a method without a throws
        // clause; the RuntimeException return type only lets callers write "throw rethrow(x)", and
        // nothing is ever returned.
        throw (T) thrown;
    }
}
