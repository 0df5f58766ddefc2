/*
 * Stand-in for the product's VTap server (device list, device info, troubleshooting logs,
 * trusted time), its provisioning server (token firmware) and its PKI server (push registration,
 * CSR signing as a CA, messages, authentication and document-sign responses). Part 2 of the server
 * stand-in: it registers its contexts on the same StandInServer. Bases, handed to VTap through its
 * own settings: setHostName(url() + "prov", url() + "vtap") and setPKIHostName(url() + "pki").
 * Every JSON answer is 200 with the common {"status","code","description"}; failure is in status.
 *
 * It keeps what is posted and answers from what it holds (what the operator side put in through
 * the hold* methods): token firmware zips it makes for a serial and activation PIN in the form
 * ShadowLoadTaWrapper's top comment gives, acknowledged once; certificates it issues from CSRs
 * with its own CA key (BouncyCastle), the chain being the issued certificate then the CA's;
 * messages (plain, ECIES-encrypted to the token's vMessage certificate key, document-sign
 * requests) and authentication requests it "pushes" to the registered push token (pushes());
 * ECDSA signatures on responses it verifies against the certificate it issued for the function.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public class VTapStandIn {

    /** CSR / download / activation / push type per PKI function id (0 auth, 1 vMessage, 2 doc-sign). */
    private static final String[] CSR_TYPE = {"ASP", "SMP", "ASP-DOC"};
    private static final String[] CERT_TYPE = {"ASP_CERT", "SMP_CERT", "ASP_DOC_CERT"};

    private final Clock clock;
    private final KeyPair caKeys;
    private final X509Certificate caCert;
    private final AtomicInteger next = new AtomicInteger(1);
    private final Map<String, List<String>> devices = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> posted = new ConcurrentHashMap<>();
    /** Serial -> firmware image; serial -> DFP that downloaded it; acknowledged serials. */
    private final Map<String, Properties> firmware = new ConcurrentHashMap<>();
    private final Map<String, String> downloadedBy = new ConcurrentHashMap<>();
    private final Map<String, String> acknowledged = new ConcurrentHashMap<>();
    /** Token serial -> its push registration. */
    private final Map<String, JsonObject> registrations = new ConcurrentHashMap<>();
    /** Token serial + "/" + function id -> issued certificate; certId -> the same. */
    private final Map<String, X509Certificate> issued = new ConcurrentHashMap<>();
    private final Map<String, String> certIds = new ConcurrentHashMap<>();
    /** messageId -> what the download answers (data), its token serial and kind. */
    private final Map<String, JsonObject> messages = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> pushes = new ConcurrentHashMap<>();

    public VTapStandIn(StandInServer server, Clock clock) throws Exception {
        this.clock = clock;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        caKeys = generator.generateKeyPair();
        X500Name ca = new X500Name("CN=PKI stand-in CA, O=Server stand-in");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder root = new JcaX509v3CertificateBuilder(ca, BigInteger.ONE, new Date(now - 86_400_000L),
                new Date(now + 3650L * 86_400_000L), ca, caKeys.getPublic());
        root.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        caCert = new JcaX509CertificateConverter().getCertificate(
                root.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKeys.getPrivate())));

        // ---- VTap server
        server.context("/vtap/devices", (ex, body) -> {
            JsonArray lists = new JsonArray();
            for (Map.Entry<String, List<String>> list : devices.entrySet()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("listing", list.getKey());
                JsonArray models = new JsonArray();
                for (String model : list.getValue()) {
                    JsonObject device = new JsonObject();
                    device.addProperty("model", model);
                    models.add(device);
                }
                entry.add("deviceList", models);
                lists.add(entry);
            }
            return StandInServer.Reply.text(200, lists.toString());
        });
        server.context("/vtap/device", (ex, body) -> {
            Map<String, String> q = StandInServer.query(ex.getRequestURI().getRawQuery());
            JsonObject info = new JsonObject();
            q.forEach(info::addProperty);
            info.add("data", JsonParser.parseString(q.get("data")));
            keep("device", info);
            return common(true);
        });
        server.context("/vtap/troubleshooting", (ex, body) -> {
            JsonObject logs = json(body);
            for (String log : new String[] {"vtapLog", "vguardLog"}) {
                byte[] zip = Base64.getMimeDecoder().decode(logs.get(log).getAsString());
                if (zip.length < 4 || zip[0] != 'P' || zip[1] != 'K') {
                    return StandInServer.Reply.text(400, null);
                }
            }
            keep("troubleshooting", logs);
            return common(true);
        });
        server.context("/vtap/time", (ex, body) -> StandInServer.Reply.text(200, String.valueOf(clock.millis() / 1000)));

        // ---- provisioning server
        server.context("/prov/firmware", (ex, body) -> {
            Map<String, String> q = StandInServer.query(ex.getRequestURI().getRawQuery());
            String serial = q.get("token");
            Properties image = serial == null ? null : firmware.get(serial);
            if ("GET".equals(ex.getRequestMethod())) {
                if (image == null || acknowledged.containsKey(serial) || q.get("dfp") == null
                        || !q.get("dfp").equals(downloadedBy.getOrDefault(serial, q.get("dfp")))) {
                    return StandInServer.Reply.text(204, null);
                }
                downloadedBy.put(serial, q.get("dfp"));
                return new StandInServer.Reply(200, zip(image));
            }
            boolean first = image != null && q.get("dfp") != null && q.get("dfp").equals(downloadedBy.get(serial))
                    && acknowledged.putIfAbsent(serial, String.valueOf(q.get("status"))) == null;
            return StandInServer.Reply.text(first ? 200 : 409, null);
        });

        // ---- PKI server
        server.context("/pki/smp/registration/token", (ex, body) -> {
            JsonObject json = json(body);
            registrations.put(json.get("ts").getAsString(), json);
            return common(!json.get("pnsToken").getAsString().isEmpty());
        });
        server.context("/pki/smp/registration/de-register", (ex, body) -> common(registrations.remove(ts(json(body))) != null));
        server.context("/pki/asp/registration/de-register", (ex, body) -> {
            String ts = ts(json(body));
            boolean any = false;
            for (int fid = 0; fid < 3; fid++) {
                any |= issued.remove(ts + "/" + fid) != null;
            }
            return common(any);
        });
        server.context("/pki/asp/csr/sign", (ex, body) -> {
            JsonObject json = json(body);
            String ts = ts(json);
            int fid = fid(json.get("type").getAsString(), CSR_TYPE);
            if (fid < 0 || pnsToken(ts) == null) {
                return common(false);
            }
            String certId = issue(json, fid);
            if (certId == null) {
                return common(false);
            }
            hold(ts, "CERT", CERT_TYPE[fid], certData(certId, fid), new JsonObject());
            return common(true);
        });
        server.context("/pki/asp/csr/sync-sign", (ex, body) -> {
            JsonObject json = json(body);
            int fid = fid(json.get("type").getAsString(), CSR_TYPE);
            String certId = fid < 0 ? null : issue(json, fid);
            return withData(certId != null, certId == null ? "" : certData(certId, fid));
        });
        server.context("/pki/asp/download/certificate", (ex, body) -> {
            JsonObject json = json(body);
            int fid = fid(json.get("type").getAsString(), CERT_TYPE);
            String certId = fid < 0 ? null : certIdOf(ts(json), fid);
            return withData(certId != null, certId == null ? "" : certData(certId, fid));
        });
        server.context("/pki/asp/activation/certificate", (ex, body) -> {
            JsonObject json = json(body);
            keep("activation", json);
            return common(certIds.containsKey(json.get("messageId").getAsString()) && json.get("ack").getAsBoolean());
        });
        server.context("/pki/asp/download/push", (ex, body) -> {
            JsonObject json = json(body);
            String ts = ts(json);
            int fid = fid(json.get("type").getAsString(), CERT_TYPE);
            String certId = fid < 0 ? null : certIdOf(ts, fid);
            if (certId == null || pnsToken(ts) == null) {
                return common(false);
            }
            hold(ts, "CERT", CERT_TYPE[fid], certData(certId, fid), new JsonObject());
            return common(true);
        });
        server.context("/pki/smp/download/message", (ex, body) -> {
            JsonObject json = json(body);
            JsonObject message = messages.get(json.get("messageId").getAsString());
            boolean mine = message != null && message.get("ts").getAsString().equals(ts(json));
            return withData(mine, mine ? message.get("data").getAsString() : "");
        });
        server.context("/pki/smp/ack/read", (ex, body) -> {
            JsonObject json = json(body);
            JsonObject message = messages.get(json.get("messageId").getAsString());
            boolean mine = message != null && message.get("ts").getAsString().equals(ts(json));
            if (mine) {
                message.addProperty(json.get("ackType").getAsString(), json.get("ack").getAsBoolean());
            }
            return common(mine);
        });
        server.context("/pki/asp/authentication/authresponse", (ex, body) -> {
            JsonObject json = json(body);
            String messageId = json.get("messageId").getAsString();
            JsonObject message = messages.get(messageId);
            String ts = ts(json);
            if (message == null || !message.has("challenge") || !message.get("ts").getAsString().equals(ts)) {
                return common(false);
            }
            boolean confirmed = json.get("authConfirmation").getAsBoolean();
            String signed = message.get("challenge").getAsString().trim() + "|" + ts + "|" + opt(json, "userId") + "|"
                    + opt(json, "deviceId") + "|" + confirmed + "|" + messageId + "|" + json.get("signatureVer").getAsString();
            boolean valid = verify(ts, 0, signed.getBytes(StandardCharsets.UTF_8),
                    Base64.getMimeDecoder().decode(json.get("signature").getAsString()));
            if (valid) {
                message.addProperty("answer", confirmed ? "CONFIRMED" : "REJECTED");
            }
            return common(valid);
        });
        server.context("/pki/asp/doc/sign-resp", (ex, body) -> {
            JsonObject json = json(body);
            JsonObject message = messages.get(json.get("messageId").getAsString());
            String ts = ts(json);
            if (message == null || !message.has("dataToBeSigned") || !message.get("ts").getAsString().equals(ts)) {
                return common(false);
            }
            String hex = new String(Base64.getMimeDecoder().decode(json.get("signature").getAsString()), StandardCharsets.US_ASCII).trim();
            boolean confirmed = json.get("signConfirmation").getAsBoolean();
            boolean valid = hex.matches("([0-9a-f]{2})+") && verify(ts, 2,
                    unhex(message.get("dataToBeSigned").getAsString()), unhex(hex));
            if (valid) {
                message.addProperty("answer", confirmed ? "SIGNED" : "REJECTED");
            }
            return common(valid);
        });
    }

    // ---- operator side

    /** Holds the models of a device list ("whitelist" or "blacklist"), replacing it. */
    public void holdDevices(String listing, String... models) {
        devices.put(listing, new ArrayList<>(List.of(models)));
    }

    /** What was posted to an endpoint ("device", "troubleshooting", "activation"), oldest first. */
    public List<JsonObject> posted(String endpoint) {
        return posted.getOrDefault(endpoint, new ArrayList<>());
    }

    /** Makes the firmware of a token (type OTP or PKI) for its serial and activation PIN. */
    public void holdToken(String serial, String activationPin, String type) {
        Properties image = new Properties();
        image.setProperty("ta", "caldefen-stand-in-ta");
        image.setProperty("type", type);
        image.setProperty("serial", serial);
        image.setProperty("version", "stand-in-1");
        image.setProperty("apin", hex(sha256(activationPin.getBytes(StandardCharsets.US_ASCII))));
        image.setProperty("maxPinAttempts", "3");
        SecureRandom random = new SecureRandom();
        for (int i = 1; i <= 4; i++) {
            byte[] seed = new byte[20];
            random.nextBytes(seed);
            image.setProperty("seed" + i, hex(seed));
        }
        firmware.put(serial, image);
    }

    /** The status the token's firmware download was acknowledged with, or null. */
    public String acknowledgement(String serial) {
        return acknowledged.get(serial);
    }

    /** The push registration the server holds for a token serial, or null. */
    public JsonObject registration(String serial) {
        return registrations.get(serial);
    }

    /** The CA certificate that issues the token certificates. */
    public X509Certificate caCertificate() {
        return caCert;
    }

    /** What was pushed to a push token: {messageId, messageType, data?}, oldest first. */
    public List<JsonObject> pushes(String pnsToken) {
        return pushes.getOrDefault(pnsToken, new ArrayList<>());
    }

    /** Holds a message for a token, encrypted to its vMessage certificate key when asked; its id. */
    public String holdMessage(String serial, String text, boolean encrypted) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        if (encrypted) {
            Cipher ecies = Cipher.getInstance("ECIES", new BouncyCastleProvider());
            ecies.init(Cipher.ENCRYPT_MODE, issued.get(serial + "/1").getPublicKey());
            data = ecies.doFinal(data);
        }
        return hold(serial, "MSG", "SMP_MSG", Base64.getEncoder().encodeToString(data), new JsonObject());
    }

    /** Holds a document-sign request (the data to be signed is its SHA-256 in hex); its id. */
    public String holdDocSign(String serial, byte[] document, String format) {
        JsonObject doc = new JsonObject();
        doc.addProperty("file", Base64.getEncoder().encodeToString(document));
        doc.addProperty("fileFormat", format);
        doc.addProperty("dataToBeSigned", hex(sha256(document)));
        JsonObject extra = new JsonObject();
        extra.addProperty("dataToBeSigned", doc.get("dataToBeSigned").getAsString());
        return hold(serial, "DOCSIGN", "DOCSIGN", Base64.getEncoder().encodeToString(doc.toString().getBytes(StandardCharsets.UTF_8)), extra);
    }

    /** Holds an authentication request whose challenge the push carries (Base64); its id. */
    public String holdAuthentication(String serial, String challenge) {
        JsonObject extra = new JsonObject();
        extra.addProperty("challenge", challenge);
        return hold(serial, "AUTH", "AUTH", "", extra);
    }

    /** The state of a held message: its acks (READ_PN, READ_MSG) and answer, or null. */
    public JsonObject message(String messageId) {
        return messages.get(messageId);
    }

    // ---- the work

    private String hold(String serial, String prefix, String type, String data, JsonObject message) {
        String messageId = prefix + next.getAndIncrement();
        message.addProperty("ts", serial);
        message.addProperty("data", data);
        messages.put(messageId, message);
        String pns = pnsToken(serial);
        if (pns != null) {
            push(pns, messageId, type, message.has("challenge")
                    ? Base64.getEncoder().encodeToString(message.get("challenge").getAsString().getBytes(StandardCharsets.UTF_8)) : null);
        }
        return messageId;
    }

    private void push(String pnsToken, String messageId, String type, String data) {
        JsonObject push = new JsonObject();
        push.addProperty("messageId", messageId);
        push.addProperty("messageType", type);
        if (data != null) {
            push.addProperty("data", data);
        }
        pushes.computeIfAbsent(pnsToken, p -> new CopyOnWriteArrayList<>()).add(push);
    }

    /**
     * Checks the CSR (its own signature, and the token's signature over the CSR text with the key
     * of the certificate it sent, which is the token's own self-signed one or one this CA issued)
     * and issues the certificate; its certId, or null when a check fails.
     */
    private String issue(JsonObject json, int fid) throws Exception {
        String ts = ts(json);
        String csrText = json.get("csr").getAsString();
        PKCS10CertificationRequest csr;
        try (PEMParser parser = new PEMParser(new StringReader(csrText))) {
            csr = (PKCS10CertificationRequest) parser.readObject();
        }
        String chain = json.get("preGenCertChain").getAsString();
        if (csr == null || chain.isEmpty()
                || !csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
            return null;
        }
        X509Certificate token = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(chain.getBytes(StandardCharsets.US_ASCII)));
        boolean known = token.getIssuerX500Principal().equals(caCert.getSubjectX500Principal())
                ? verifies(caCert.getPublicKey(), token) : token.getSubjectX500Principal().getName().equals("CN=" + ts);
        if (!known || !verifies(token.getPublicKey(), csrText.getBytes(StandardCharsets.US_ASCII),
                Base64.getMimeDecoder().decode(json.get("signature").getAsString()))) {
            return null;
        }
        long now = clock.millis();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()), BigInteger.valueOf(next.getAndIncrement()),
                new Date(now - 60_000L), new Date(now + 365L * 86_400_000L), csr.getSubject(),
                new JcaPKCS10CertificationRequest(csr).getPublicKey())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKeys.getPrivate())));
        String certId = "cert-" + ts + "-" + fid + "-" + cert.getSerialNumber();
        issued.put(ts + "/" + fid, cert);
        certIds.put(certId, ts + "/" + fid);
        return certId;
    }

    /** Base64 of the cert form: {"certId","type","certificate": issued PEM then the CA's}. */
    private String certData(String certId, int fid) throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("certId", certId);
        data.addProperty("type", CSR_TYPE[fid]);
        data.addProperty("certificate", pem(issued.get(certIds.get(certId))) + pem(caCert));
        return Base64.getEncoder().encodeToString(data.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String certIdOf(String ts, int fid) {
        for (Map.Entry<String, String> e : certIds.entrySet()) {
            if (e.getValue().equals(ts + "/" + fid) && issued.containsKey(e.getValue())
                    && e.getKey().endsWith("-" + issued.get(e.getValue()).getSerialNumber())) {
                return e.getKey();
            }
        }
        return null;
    }

    /** ECDSA-SHA256 over data with the key of the certificate issued for the token's function. */
    private boolean verify(String ts, int fid, byte[] data, byte[] signature) throws Exception {
        X509Certificate cert = issued.get(ts + "/" + fid);
        return cert != null && verifies(cert.getPublicKey(), data, signature);
    }

    private static boolean verifies(PublicKey key, byte[] data, byte[] signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean verifies(PublicKey issuer, X509Certificate cert) {
        try {
            cert.verify(issuer);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private String pnsToken(String ts) {
        JsonObject registration = registrations.get(ts);
        return registration == null ? null : registration.get("pnsToken").getAsString();
    }

    private static String ts(JsonObject json) {
        return json.get("ts").getAsString();
    }

    private static String opt(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static int fid(String type, String[] types) {
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals(type)) {
                return i;
            }
        }
        return -1;
    }

    private static StandInServer.Reply common(boolean success) {
        return withData(success, null);
    }

    private static StandInServer.Reply withData(boolean success, String data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", success ? "SUCCESS" : "FAILED");
        reply.addProperty("code", success ? "0" : "1");
        reply.addProperty("description", success ? "done" : "refused");
        if (data != null) {
            reply.addProperty("data", data);
        }
        return StandInServer.Reply.text(200, reply.toString());
    }

    private void keep(String endpoint, JsonObject json) {
        posted.computeIfAbsent(endpoint, e -> new CopyOnWriteArrayList<>()).add(json);
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static byte[] zip(Properties image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("vtapta.bin"));
            image.store(zip, null);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    private static String pem(X509Certificate cert) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static byte[] unhex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
