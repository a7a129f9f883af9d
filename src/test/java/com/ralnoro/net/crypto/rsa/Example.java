/*
 * Runs a client and an echo peer in one process over a loopback socket. A peer thread accepts the
 * single connection, and both ends run the key exchange. For each message argument the client
 * writes a sealed message, the peer decrypts it and sends it back sealed with its own keys, and
 * the client decrypts and prints the echo. Every message on the wire is an int length followed by
 * that many cipher bytes, so each reader knows how many bytes decrypt must consume.
 */
package com.ralnoro.net.crypto.rsa;

import com.ralnoro.net.crypto.rsa.peer.RsaPeer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

//  The example: exchange keys with the peer, then send each message and print the peer's echo.
//  Usage: Example ALGORITHM MESSAGE...
public final class Example {

    public static void main(String[] args) throws Exception {
        final String algorithm = args[0];
        // Key size follows the algorithm name: DES gives 64, TRIPLEDES 192, AES 256, and any other
        // name, such as RC2 or RC4, gives 128 bits.
        final int keyBits = algorithm.equals("DES") ? 64 : algorithm.equals("TRIPLEDES") ? 192 : algorithm.equals("AES") ? 256 : 128;
        // Port 0 lets the system pick a free port, which the client reads back with getLocalPort;
        // a backlog of 1 is enough for the single client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {

            //  Start the peer: it decrypts each message and sends it back encrypted...
            final RsaPeer peer = new RsaPeer(algorithm, 1024, keyBits, 2048);
            final Thread peerThread = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    final DataInputStream in = new DataInputStream(socket.getInputStream());
                    final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    peer.keyExchange(in, out);
                    // The loop has no exit of its own: when the client closes its socket, readInt
                    // throws EOFException, and the empty catch treats that as a normal end.
                    while (true) {
                        final byte[] message = peer.decrypt(in, in.readInt());
                        final ByteArrayOutputStream sealed = new ByteArrayOutputStream();
                        peer.encrypt(message, sealed);
                        out.writeInt(sealed.size());
                        sealed.writeTo(out);
                    }
                } catch (final EOFException ex) {
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            });
            peerThread.start();

            //  Exchange keys, then send each message, framed by its length...
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
                final DataInputStream in = new DataInputStream(socket.getInputStream());
                final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                final RsaCipher cipher = new RsaCrypto(algorithm, 1024, keyBits).getCipher();
                cipher.keyExchange(in, out);
                for (int i = 1; i < args.length; ++i) {
                    final byte[] plain = args[i].getBytes(StandardCharsets.UTF_8);
                    // The length prefix comes from getCipherTextLength before encrypting, so the
                    // peer can read exactly the whole message before decrypting it.
                    out.writeInt(cipher.getCipherTextLength(plain.length));
                    cipher.encrypt(plain, 0, plain.length, out);
                    final byte[] echo = new byte[in.readInt()];
                    final int length = cipher.decrypt(in, echo.length, echo, 0);
                    System.out.println("echo: " + new String(echo, 0, length, StandardCharsets.UTF_8));
                }
                System.out.println(cipher);
                cipher.close();
            }
            // join returns once the peer thread has seen end of stream, which happens after the
            // client socket closes.
            peerThread.join();
        }
    }
}
