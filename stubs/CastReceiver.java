/*
 * CastReceiver: a stand-in Google Cast receiver for runs of the app's cast discovery. It answers:
 *
 *   GET  http://HOST:8008/setup/eureka_info  -> {"name": NAME, ...}: the device name the app shows
 *   TLS  HOST:8009  length-prefixed cast messages (the channel the app opens to a receiver):
 *        - urn:x-cast:com.google.cast.tp.deviceauth: the app's challenge is answered with an auth
 *          error, since a stand-in holds no certificate issued by a cast device authority; the app
 *          then refuses the device, as it does with any receiver that cannot prove itself
 *        - urn:x-cast:com.google.cast.tp.heartbeat: PING is answered with PONG
 *
 * The TLS key is generated with keytool when the stub starts (a temporary key store, never
 * saved). Type this machine's address in the cast dialog's "Device IP" field to reach it.
 *
 * Run: java stubs/CastReceiver.java [NAME]   (default "Stub Cast")
 */

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class CastReceiver {
    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "Stub Cast";
        HttpServer http = HttpServer.create(new InetSocketAddress(8008), 0);
        http.createContext("/setup/eureka_info", exchange -> {
            byte[] body = ("{\"name\":\"" + name.replace("\"", "'") + "\",\"model_name\":\"Stub Cast\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        http.start();

        File store = File.createTempFile("cast-stub", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "cast", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=" + name, "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
            "-storepass", "stubpass", "-keypass", "stubpass").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { keyStore.load(in, "stubpass".toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "stubpass".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(8009);
        System.out.println("Cast receiver \"" + name + "\": eureka_info on 8008, cast channel on 8009");
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                int length = in.readInt();
                if (length <= 0 || length > 512 * 1024) return;
                byte[] frame = new byte[length];
                in.readFully(frame);
                String source = "", namespace = "", payload = "";
                int i = 0;
                while (i < frame.length) {
                    int tag = frame[i++] & 0xFF;
                    int field = tag >>> 3, wire = tag & 7;
                    if (wire == 0) { while ((frame[i++] & 0x80) != 0) { } continue; }
                    if (wire != 2) return;
                    int len = 0, shift = 0, b;
                    do { b = frame[i++] & 0xFF; len |= (b & 0x7F) << shift; shift += 7; } while ((b & 0x80) != 0);
                    String text = new String(frame, i, len, StandardCharsets.UTF_8);
                    if (field == 2) source = text;
                    if (field == 4) namespace = text;
                    if (field == 6) payload = text;
                    i += len;
                }
                System.out.println("message on " + namespace + (payload.isEmpty() ? "" : ": " + payload));
                if (namespace.endsWith("tp.deviceauth")) {
                    // DeviceAuthMessage { error (3): AuthError { error_type (1): 1 } }
                    send(out, source, namespace, null, new byte[] {0x1A, 0x02, 0x08, 0x01});
                } else if (namespace.endsWith("tp.heartbeat") && payload.contains("PING")) {
                    send(out, source, namespace, "{\"type\":\"PONG\"}", null);
                }
            }
        } catch (Exception e) {
            System.out.println("channel closed: " + e.getMessage());
        }
    }

    static void send(DataOutputStream out, String destination, String namespace, String text, byte[] binary) throws java.io.IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(0x08); message.write(0x00);
        string(message, 2, "receiver-0");
        string(message, 3, destination.isEmpty() ? "sender-0" : destination);
        string(message, 4, namespace);
        message.write(0x28); message.write(binary != null ? 1 : 0);
        if (binary != null) bytes(message, 7, binary); else string(message, 6, text);
        byte[] frame = message.toByteArray();
        out.writeInt(frame.length);
        out.write(frame);
        out.flush();
    }

    static void string(ByteArrayOutputStream out, int field, String value) {
        bytes(out, field, value.getBytes(StandardCharsets.UTF_8));
    }

    static void bytes(ByteArrayOutputStream out, int field, byte[] value) {
        out.write((field << 3) | 2);
        int v = value.length;
        while ((v & ~0x7F) != 0) { out.write((v & 0x7F) | 0x80); v >>>= 7; }
        out.write(v);
        out.write(value, 0, value.length);
    }
}
