/*
 * Stand-in for the product's servers (VTrack, threat intelligence and, in a later part, VTap,
 * provisioning and PKI): one small HTTPS server (JDK com.sun.net.httpserver) on 127.0.0.1 with a
 * port of its choosing, its certificate (self-signed, for 127.0.0.1) made at start. Each part
 * registers its own contexts through context(); VTrackStandIn is part 1. The code reaches it only
 * through its own settings: the profile's vtrackUrl and ssls pin (see url() and pin()) and
 * setThreatIntelligenceServerURL.
 *
 * The certificate is trusted the way a device trusts its servers' CA: trustStore() holds it, and
 * the host (test or example) makes it the JVM's trust store; the pin then does the code's check.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class StandInServer {

    /** What a handler answers: status and body (null body: none). */
    public interface Handler {
        Reply handle(HttpExchange exchange, byte[] body) throws Exception;
    }

    public static final class Reply {
        final int status;
        final byte[] body;

        public Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        public static Reply text(int status, String body) {
            return new Reply(status, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final HttpsServer server;
    private final X509Certificate certificate;
    private final char[] password = "stand-in".toCharArray();

    public StandInServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1, O=Server stand-in");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 86_400_000L), new Date(now + 86_400_000L), name, keyPair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", keyPair.getPrivate(), password, new X509Certificate[] {certificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Base URL, ending in "/". */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** SHA-256 of the certificate's DER, lowercase hex: the form the profile's ssls pins take. */
    public String pin() throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** A JKS trust store file holding the server certificate. */
    public File trustStore(File dir) throws Exception {
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        trust.setCertificateEntry("stand-in", certificate);
        File file = new File(dir, "stand-in-trust.jks");
        try (OutputStream out = new FileOutputStream(file)) {
            trust.store(out, password);
        }
        return file;
    }

    public char[] trustStorePassword() {
        return password.clone();
    }

    /** Registers a handler for a path; other parts add their own the same way. */
    public void context(String path, Handler handler) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Reply reply;
                try {
                    if (!exchange.getRequestURI().getPath().equals(path)) {
                        reply = Reply.text(404, null);
                    } else {
                        reply = handler.handle(exchange, readAll(exchange.getRequestBody()));
                    }
                } catch (Exception e) {
                    reply = Reply.text(500, String.valueOf(e));
                }
                byte[] body = reply.body == null ? new byte[0] : reply.body;
                exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
                if (body.length > 0) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            }
        });
    }

    public void stop() {
        server.stop(0);
    }

    /** The decoded parameters of a URL query. */
    static Map<String, String> query(String raw) throws Exception {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
