/*
 * Tests RsaCipher against RsaPeer, which implements the same wire protocol with the JDK's own
 * crypto, so each end checks the other. exchange runs the key exchange over a loopback socket,
 * with the peer on a second thread. roundTrip then passes sealed messages both ways through
 * in-memory streams and returns the cipher's toString, which names the negotiated suite. The
 * tampering tests flip one chosen byte that the peer sent and check the error text.
 */
package com.ralnoro.net.crypto.rsa;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ralnoro.net.crypto.CryptoException;
import com.ralnoro.net.crypto.rsa.peer.RsaPeer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.UnaryOperator;
import org.junit.jupiter.api.Test;

class RsaCipherTest {

    /**
     * Prefix that every expected description shares: 512-bit RSA with PKCS#1 block 2 padding,
     * followed by the symmetric suite and the digest.
     */
    private static final String RSA = "Asymmetric=RSA/PKCS1Block02Pad/512|Symmetric=";

    @Test
    void eachAlgorithmExchangesKeysAndMessages() throws Exception {
        // The three arrays are parallel: each index gives an algorithm, its key bits and the suite
        // name expected with peer flags 0, which always leave the digest at MD5.
        final String[] names = { "DES", "TRIPLEDES", "RC2", "RC4", "AES" };
        final int[] bits = { 64, 192, 128, 128, 256 };
        final String[] suites = { "DES/CBC/PKCS5Padding", "3DES_EDE/CBC/PKCS5Padding", "RC2-128/CBC/PKCS5Padding", "RC4", "AES256/CBC/PKCS5Padding" };
        for (int i = 0; i < names.length; ++i) {
            final RsaCipher cipher = new RsaCrypto(names[i], 512, bits[i]).getCipher();
            assertEquals(RSA + suites[i] + "|Digester=MD5", roundTrip(cipher, new RsaPeer(names[i], 512, bits[i], 0)));
        }
    }

    @Test
    void peerFlagsChooseDualKeysAndDigestAndFewerKeyBitsSalt() throws Exception {
        // As RsaPeer reads its flags, 1 asks for a second key that seals a digest of each message.
        // The flags 4096, 2048 and 1024 allow SHA-512, SHA-256 and SHA-1 when the client's record
        // sets 512, 256 and 128 in turn.
        assertEquals(RSA + "AES256/CBC/PKCS5Padding|Digester=SHA512", roundTrip(new RsaCrypto("AES", 512, 256).getCipher(), new RsaPeer("AES", 512, 256, 1 | 4096)));
        assertEquals(RSA + "3DES_EDE/CBC/PKCS5Padding|Digester=SHA256", roundTrip(new RsaCrypto("TRIPLEDES", 512, 192).getCipher(), new RsaPeer("TRIPLEDES", 512, 192, 2048)));
        assertEquals(RSA + "DES/CBC/PKCS5Padding|Digester=SHA1", roundTrip(new RsaCrypto("DES", 512, 64).getCipher(), new RsaPeer("DES", 512, 64, 1 | 1024)));
        // The peer declares 40 key bits against the client's 128, and the expected suite is
        // RC2-40. RsaPeer then takes the spare (128 - 40) / 8 = 11 bytes of each key as
        // per-message salt.
        assertEquals(RSA + "RC2-40/CBC/PKCS5Padding|Digester=MD5", roundTrip(new RsaCrypto("RC2", 512, 128).getCipher(), new RsaPeer("RC2", 512, 40, 0)));
        final RsaCipher rc4 = new RsaCrypto("RC4", 512, 128).getCipher();
        assertEquals(RSA + "RC4|Digester=MD5", roundTrip(rc4, new RsaPeer("RC4", 512, 40, 1)));
        // Checks that getMaxPlainTextLength inverts getCipherTextLength for RC4: 5 plain bytes map
        // to a cipher length that maps back to 5.
        assertEquals(5, rc4.getMaxPlainTextLength(rc4.getCipherTextLength(5)));
    }

    @Test
    void badRecordsFailWithTheirMessages() throws Exception {
        // A 28-byte size record whose fourth byte, the version, is 7, where RsaPeer sends 0; the
        // client must reject it on the first record.
        final byte[] size = Arrays.copyOf("SIZ\7".getBytes(US_ASCII), 28);
        final RsaCipher cipher = new RsaCrypto("AES", 512, 256).getCipher();
        final CryptoException badVersion = assertThrows(CryptoException.class, () -> cipher.keyExchange(new ByteArrayInputStream(size), new ByteArrayOutputStream()));
        assertEquals("crypto.rsa.R00.ex.fmt: Bad key size record version.", badVersion.getMessage());

        //  Flip the last byte of the peer's phase 2 digest: size, public key and session key records...
        final int last = 28 + (28 + 64) + (8 + 2 * 16 + 12 + 64 + 16) - 1;
        final CryptoException altered = assertThrows(CryptoException.class, () -> exchange(cipher, new RsaPeer("AES", 512, 256, 0), in -> new FilterInputStream(in) {
            private int position;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                final int n = super.read(b, off, len);
                // The flip happens only in the read that covers absolute offset last, so it works
                // however the socket splits the bytes; position counts bytes read so far, and
                // Math.max keeps a -1 at end of stream from moving it back.
                if (n > 0 && position <= last && last < position + n) {
                    b[off + last - position] ^= 1;
                }
                position += Math.max(n, 0);
                return n;
            }
        }));
        assertEquals("crypto.rsa.R06.ex.fmt: The session key message was altered in transit.", altered.getMessage());

        //  Flip the last byte of a dual-key message from the peer...
        final RsaCipher rc4 = new RsaCrypto("RC4", 512, 128).getCipher();
        final RsaPeer peer = new RsaPeer("RC4", 512, 128, 1);
        // Both ends need their session keys first. The peer's message then carries salt, the
        // digest sealed under the second key, and the RC4 body. Flipping the body's last byte
        // changes the decrypted text, so the digest check fails.
        exchange(rc4, peer, UnaryOperator.identity());
        final ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        peer.encrypt("hello".getBytes(US_ASCII), sealed);
        final byte[] message = sealed.toByteArray();
        message[message.length - 1] ^= 1;
        // The 5-byte output buffer matches the length of "hello".
        final CryptoException tampered = assertThrows(CryptoException.class, () -> rc4.decrypt(new ByteArrayInputStream(message), message.length, new byte[5], 0));
        assertEquals("crypto.rsa.R07.ex.fmt: The message was altered in transit.", tampered.getMessage());
    }

    @Test
    void closedCipherIsHandedOutAgainAndExchangesAgain() throws Exception {
        final RsaCrypto crypto = new RsaCrypto("RC2", 512, 128);
        final RsaCipher cipher = crypto.getCipher();
        roundTrip(cipher, new RsaPeer("RC2", 512, 128, 1));
        cipher.close();
        // RsaCrypto.getCipher polls the pool of closed ciphers first, and the test expects close
        // to return the cipher there, so the same object comes back. The second round trip shows
        // that a reused cipher runs a fresh key exchange.
        assertSame(cipher, crypto.getCipher());
        roundTrip(cipher, new RsaPeer("RC2", 512, 128, 1));
        cipher.close();
        // The last exchange gives the peer a single key instead of two. The timeout turns a hang
        // into a failure if the reused cipher keeps expecting the earlier dual-key records.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> roundTrip(crypto.getCipher(), new RsaPeer("RC2", 512, 128, 0)));
    }

    //  Exchange keys, send two messages each way, and describe the cipher...
    private static String roundTrip(RsaCipher cipher, RsaPeer peer) throws Exception {
        exchange(cipher, peer, UnaryOperator.identity());
        // "sixteen bytes..." is exactly 16 bytes, one AES block or two DES blocks, so PKCS5
        // padding must add a whole extra block.
        for (final String text : new String[] { "hello", "sixteen bytes..." }) {
            final byte[] plain = text.getBytes(US_ASCII);
            final ByteArrayOutputStream sealed = new ByteArrayOutputStream();
            // Both the returned count and the bytes actually written must equal
            // getCipherTextLength, since the peer reads exactly that many bytes.
            assertEquals(cipher.getCipherTextLength(plain.length), cipher.encrypt(plain, 0, plain.length, sealed));
            assertEquals(cipher.getCipherTextLength(plain.length), sealed.size());
            assertArrayEquals(plain, peer.decrypt(new ByteArrayInputStream(sealed.toByteArray()), sealed.size()));
            sealed.reset();
            peer.encrypt(plain, sealed);
            // Decrypting into offset 5 of a larger buffer checks that decrypt writes at
            // outBufOffset and returns the plain length, not the end index.
            final byte[] outBuf = new byte[5 + plain.length];
            assertEquals(plain.length, cipher.decrypt(new ByteArrayInputStream(sealed.toByteArray()), sealed.size(), outBuf, 5));
            assertArrayEquals(plain, Arrays.copyOfRange(outBuf, 5, outBuf.length));
        }
        return cipher.toString();
    }

    //  Run the key exchange with the peer on a loopback socket...
    private static void exchange(RsaCipher cipher, RsaPeer peer, UnaryOperator<InputStream> wire) throws Exception {
        // The peer's side of the exchange needs its own thread because each end blocks reading
        // records the other sends on the same connection.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        // accept can return on this thread because the client socket, built just before, has
        // already connected into the backlog; the resources close in reverse order.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket peerSocket = server.accept()) {
            final Future<Object> done = executor.submit(() -> {
                peer.keyExchange(peerSocket.getInputStream(), peerSocket.getOutputStream());
                return null;
            });
            // wire wraps only the client's input, so the tampering tests alter bytes the peer
            // sent. done.get rethrows any failure on the peer's side, wrapped in
            // ExecutionException.
            cipher.keyExchange(wire.apply(socket.getInputStream()), socket.getOutputStream());
            done.get();
        } finally {
            // Runs even when the client side throws before done.get, so the executor's thread does
            // not outlive the test.
            executor.shutdownNow();
        }
    }
}
