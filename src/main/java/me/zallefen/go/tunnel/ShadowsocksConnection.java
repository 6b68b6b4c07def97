package me.zallefen.go.tunnel;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import me.zallefen.go.io.BigEndianWriter;

/**
 * One Shadowsocks stream (aes-256-ctr) to the server for one destination: a random IV goes first
 * each way, then the address header and the payload, all encrypted.
 */
public class ShadowsocksConnection implements Closeable {
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final SecretKeySpec key;
    private final Cipher encryptor;
    private Cipher decryptor;

    /**
     * socket must be new and already protected, so it does not loop back into the VPN.
     */
    public ShadowsocksConnection(ShadowsocksConfig config, Socket socket, String host, int port) throws IOException {
        this.socket = socket;
        InetSocketAddress server = config.ServerAddress;
        socket.connect(new InetSocketAddress(server.getHostString(), server.getPort()), 10000);
        in = socket.getInputStream();
        out = socket.getOutputStream();
        key = new SecretKeySpec(bytesToKey(config.password), "AES");
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        encryptor = cipher(Cipher.ENCRYPT_MODE, iv);
        // Address header: type 3 (name), length, name, port big-endian. An IP goes as its text.
        byte[] name = host.getBytes(StandardCharsets.US_ASCII);
        byte[] header = new byte[name.length + 4];
        header[0] = 3;
        header[1] = (byte) name.length;
        System.arraycopy(name, 0, header, 2, name.length);
        BigEndianWriter.writeShort(header, name.length + 2, (short) port);
        out.write(iv);
        write(header, header.length);
    }

    public void write(byte[] data, int length) throws IOException {
        out.write(encryptor.update(data, 0, length));
    }

    /**
     * Reads and decrypts into data; returns the byte count, -1 at the end of the stream.
     */
    public int read(byte[] data) throws IOException {
        if (decryptor == null) {
            byte[] iv = new byte[16];
            new DataInputStream(in).readFully(iv);
            decryptor = cipher(Cipher.DECRYPT_MODE, iv);
        }
        int n = in.read(data);
        if (n <= 0) {
            return n;
        }
        byte[] plain = decryptor.update(data, 0, n);
        System.arraycopy(plain, 0, data, 0, plain.length);
        return plain.length;
    }

    public void shutdownOutput() throws IOException {
        socket.shutdownOutput();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private Cipher cipher(int mode, byte[] iv) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, key, new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * OpenSSL's EVP_BytesToKey with MD5 and one round: D1 = MD5(password), D2 = MD5(D1 + password).
     */
    static byte[] bytesToKey(String password) throws IOException {
        try {
            byte[] pass = password.getBytes(StandardCharsets.UTF_8);
            byte[] key = new byte[32];
            byte[] digest = new byte[0];
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            for (int i = 0; i < key.length; i += 16) {
                md5.update(digest);
                md5.update(pass);
                digest = md5.digest();
                System.arraycopy(digest, 0, key, i, 16);
            }
            return key;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
