/*
 * Stand-in for the PKI trusted app behind vkey.android.pki.pkiTAInterface (its natives).
 *
 * With a VM handle it works on the image loaded under its VA tag (pkiSetVATag, default 3) and on
 * the token firmware described in ShadowLoadTaWrapper. Provisioning also makes the token's
 * pre-generated ECC P-256 key and a self-signed certificate for it (CN=<serial>). Per PKI function
 * (0 auth, 1 vMessage, 2 doc-sign) pkiGenerateEccCsr makes a P-256 key pair and a PKCS#10 CSR
 * (SHA256withECDSA) for the distinguished name given (RFC 4514, as DistinguishedName.toString
 * builds it) and keeps the function PIN; its output is
 *   [LE int n][CSR as PEM text][LE int n][ECDSA-SHA256 over the PEM text with the pre-generated key, DER][LE int n][pre-generated certificate, DER].
 * pkiVerifySignature accepts the issued certificate when it holds the function's public key and
 * keeps it; pkiEccSha256Sign signs with the function key (ECDSA-SHA256, DER); pkiDecryptMsg
 * decrypts with it what BouncyCastle's Cipher "ECIES" (default parameters) encrypted to the
 * function's public key. Everything lives in the token's ss_pki; the function PINs share the
 * token PIN's attempt counter and lock.
 *
 * Without a handle (NetrustManager) it is an alias key store: ECC P-256 key pairs and certificate
 * chains (DER) by int alias, kept in memory for the process; CSRs as above with the subject
 * "CN=<input>" (or the input when it is already a DN), signed by the alias key itself and with no
 * certificate. Signatures are DER; "eccSign" signs the data as a ready digest (NONEwithECDSA).
 *
 * Answers only behind the licence check (see ShadowLoadTaWrapper): without the started V-OS
 * every call fails.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import vkey.android.pki.pkiTAInterface;

@Implements(value = pkiTAInterface.class, isInAndroidSdk = false)
public class ShadowPkiTAInterface {

    private static final int OK = ShadowLoadTaWrapper.OK;
    private static final int CSR_FAILED = -30502;
    private static final int SIGNING_FAILED = -30503;
    private static final int VERIFY_FAILED = -30504;
    private static final int NO_ALIAS = -30505;
    private static final int DECODING_FAILED = -30506;
    private static final String STATE = "ss_pki";
    private static final String PRE = "P";

    private static volatile int vaTag = 3;
    private static final Map<Integer, KeyPair> KEYS = new TreeMap<>();
    private static final Map<Integer, ArrayList<byte[]>> CERTS = new TreeMap<>();

    @Resetter
    public static void reset() {
        vaTag = 3;
        KEYS.clear();
        CERTS.clear();
    }

    private static ShadowLoadTaWrapper.Ta ta(long vm) {
        return ShadowLoadTaWrapper.slot(vm, vaTag);
    }

    /** The loaded, unlocked token or null; code[0] says why not. */
    private static ShadowLoadTaWrapper.Ta token(long vm, int[] code) {
        ShadowLoadTaWrapper.Ta ta = ta(vm);
        code[0] = ta == null ? ShadowLoadTaWrapper.SEQUENCE : ta.ready();
        return code[0] == 0 ? ta : null;
    }

    @Implementation
    protected String pkiGetVersion(long vm) {
        ShadowLoadTaWrapper.Ta ta = ta(vm);
        return ta == null ? "" : ta.image.getProperty("version", "");
    }

    @Implementation
    protected int pkiGetTokenSerial(long vm, byte[] out) {
        ShadowLoadTaWrapper.Ta ta = ta(vm);
        if (ta == null || ta.token == null) {
            return ShadowLoadTaWrapper.SEQUENCE;
        }
        byte[] serial = ta.serial().getBytes(StandardCharsets.US_ASCII);
        Arrays.fill(out, (byte) 0);
        System.arraycopy(serial, 0, out, 0, Math.min(serial.length, out.length));
        return OK;
    }

    @Implementation
    protected int pkiSetVATag(long vm, int tag) {
        if (!ShadowLoadTaWrapper.valid(vm)) {
            return ShadowLoadTaWrapper.BAD_HANDLE;
        }
        vaTag = tag;
        return OK;
    }

    @Implementation
    protected int pkiProvisionToken(long vm, String tokenPath, String aPin) {
        ShadowLoadTaWrapper.Ta ta = ta(vm);
        if (ta == null) {
            return ShadowLoadTaWrapper.SEQUENCE;
        }
        Properties initial = new Properties();
        try {
            KeyPair pre = newKeyPair();
            byte[] cert;
            do {
                cert = new JcaX509v3CertificateBuilder(new X500Name("CN=" + ta.serial()), BigInteger.ONE,
                        new Date(), new Date(System.currentTimeMillis() + 3650L * 86400000L),
                        new X500Name("CN=" + ta.serial()), pre.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pre.getPrivate())).getEncoded();
            } while (cert[cert.length - 1] == 0);
            putKey(initial, PRE, pre);
            initial.setProperty("cert" + PRE, b64(cert));
        } catch (Exception e) {
            return -30501;
        }
        return ta.provision("PKI", tokenPath, aPin, STATE, initial);
    }

    @Implementation
    protected int pkiLoadToken(long vm, String tokenSerial) {
        ShadowLoadTaWrapper.Ta ta = ta(vm);
        return ta == null ? ShadowLoadTaWrapper.SEQUENCE : ta.load(tokenSerial, STATE);
    }

    @Implementation
    protected int pkiUnloadToken(long vm) {
        ShadowLoadTaWrapper.Ta ta = ta(vm);
        return ta == null ? ShadowLoadTaWrapper.SEQUENCE : ta.unload();
    }

    // ---- token PIN and function PINs

    @Implementation
    protected int pkiStoreTokenPin(long vm, String pin) {
        ShadowLoadTaWrapper.Ta ta = ta(vm);
        return ta == null ? ShadowLoadTaWrapper.SEQUENCE : ta.storePin("", pin);
    }

    @Implementation
    protected int pkiCheckTokenPin(long vm, String pin, boolean rememberPin) {
        ShadowLoadTaWrapper.Ta ta = ta(vm);
        return ta == null ? ShadowLoadTaWrapper.SEQUENCE : ta.checkPin("", pin, rememberPin);
    }

    @Implementation
    protected int pkiIsTokenPinRemembered(long vm) {
        ShadowLoadTaWrapper.Ta ta = ta(vm);
        return ta != null && ta.remembered("") ? 1 : 0;
    }

    @Implementation
    protected int pkiChangeTokenPin(long vm, String oldPin, String newPin) {
        ShadowLoadTaWrapper.Ta ta = ta(vm);
        return ta == null ? ShadowLoadTaWrapper.SEQUENCE : ta.changePin("", oldPin, newPin);
    }

    @Implementation
    protected int pkiIsTokenPinRegistered(long vm) {
        ShadowLoadTaWrapper.Ta ta = ta(vm);
        return ta != null && ta.token != null && ta.token.getProperty("pin") != null ? 1 : 0;
    }

    @Implementation
    protected int pkiIsMobileIdPinRemembered(long vm, int fid) {
        ShadowLoadTaWrapper.Ta ta = ta(vm);
        return ta != null && ta.remembered("f" + fid + ".") ? 1 : 0;
    }

    @Implementation
    protected int pkiCheckMobileIdPin(long vm, int fid, String pin, boolean rememberPin) {
        ShadowLoadTaWrapper.Ta ta = ta(vm);
        return ta == null ? ShadowLoadTaWrapper.SEQUENCE : ta.checkPin("f" + fid + ".", pin, rememberPin);
    }

    @Implementation
    protected int pkiChangeMobileIdPin(long vm, int fid, String oldPin, String newPin) {
        ShadowLoadTaWrapper.Ta ta = ta(vm);
        return ta == null ? ShadowLoadTaWrapper.SEQUENCE : ta.changePin("f" + fid + ".", oldPin, newPin);
    }

    // ---- function keys

    @Implementation
    protected int pkiGenerateEccCsr(long vm, int fid, String dn, int dnLength, String pin, boolean rememberPin,
                                    byte[] out, int outLength) {
        int[] code = new int[1];
        ShadowLoadTaWrapper.Ta ta = token(vm, code);
        if (ta == null) {
            return code[0];
        }
        if (fid < 0 || fid > 2 || dn == null || dn.length() != dnLength || pin == null) {
            return CSR_FAILED;
        }
        try {
            KeyPair key = newKeyPair();
            byte[] csr = csrPem(dn, key);
            byte[] sig = sign("SHA256withECDSA", getKey(ta.token, PRE).getPrivate(), csr);
            code[0] = pack(out, outLength, csr, sig, Base64.getDecoder().decode(ta.token.getProperty("cert" + PRE)));
            if (code[0] == OK) {
                putKey(ta.token, String.valueOf(fid), key);
                ta.token.remove("cert" + fid);
                String prefix = "f" + fid + ".";
                ta.token.setProperty(prefix + "pin", ShadowLoadTaWrapper.sha256Hex(ta.serial() + ":" + pin));
                ta.token.setProperty(prefix + "remembered", String.valueOf(rememberPin));
                ta.save();
            }
            return code[0];
        } catch (GeneralSecurityException | RuntimeException | org.bouncycastle.operator.OperatorCreationException e) {
            return CSR_FAILED;
        }
    }

    @Implementation
    protected int pkiVerifySignature(long vm, int fid, byte[] cert, int certLength) {
        int[] code = new int[1];
        ShadowLoadTaWrapper.Ta ta = token(vm, code);
        if (ta == null) {
            return code[0];
        }
        try {
            byte[] der = Arrays.copyOf(cert, certLength);
            KeyPair key = getKey(ta.token, String.valueOf(fid));
            if (key == null || !Arrays.equals(x509(der).getPublicKey().getEncoded(), key.getPublic().getEncoded())) {
                return VERIFY_FAILED;
            }
            ta.token.setProperty("cert" + fid, b64(der));
            ta.save();
            return OK;
        } catch (GeneralSecurityException | RuntimeException e) {
            return VERIFY_FAILED;
        }
    }

    @Implementation
    protected int pkiReplacePreGenKeyWithActiveAuthKey(long vm) {
        int[] code = new int[1];
        ShadowLoadTaWrapper.Ta ta = token(vm, code);
        if (ta == null) {
            return code[0];
        }
        String cert = ta.token.getProperty("cert0");
        if (cert == null) {
            return -30507;
        }
        ta.token.setProperty("key" + PRE, ta.token.getProperty("key0"));
        ta.token.setProperty("pub" + PRE, ta.token.getProperty("pub0"));
        ta.token.setProperty("cert" + PRE, cert);
        return ta.save() ? OK : -30104;
    }

    @Implementation
    protected int pkiRemoveEccKeyPair(long vm, int fid) {
        int[] code = new int[1];
        ShadowLoadTaWrapper.Ta ta = token(vm, code);
        if (ta == null) {
            return code[0];
        }
        if (ta.token.remove("key" + fid) == null) {
            return NO_ALIAS;
        }
        for (String name : new String[]{"pub" + fid, "cert" + fid, "f" + fid + ".pin", "f" + fid + ".remembered"}) {
            ta.token.remove(name);
        }
        return ta.save() ? OK : -30106;
    }

    @Implementation
    protected int pkiEccSha256Sign(long vm, int fid, byte[] data, int dataLength, byte[] out, int outLength) {
        int[] code = new int[1];
        ShadowLoadTaWrapper.Ta ta = token(vm, code);
        if (ta == null) {
            return code[0];
        }
        try {
            KeyPair key = getKey(ta.token, String.valueOf(fid));
            if (key == null) {
                return NO_ALIAS;
            }
            return copy(sign("SHA256withECDSA", key.getPrivate(), Arrays.copyOf(data, dataLength)), out, outLength);
        } catch (GeneralSecurityException | RuntimeException e) {
            return SIGNING_FAILED;
        }
    }

    @Implementation
    protected int pkiDecryptMsg(long vm, int fid, byte[] cipher, int cipherLength, byte[] out, int outLength) {
        int[] code = new int[1];
        ShadowLoadTaWrapper.Ta ta = token(vm, code);
        if (ta == null) {
            return code[0];
        }
        try {
            KeyPair key = getKey(ta.token, String.valueOf(fid));
            if (key == null) {
                return NO_ALIAS;
            }
            Cipher ecies = Cipher.getInstance("ECIES", new BouncyCastleProvider());
            ecies.init(Cipher.DECRYPT_MODE, key.getPrivate());
            return copy(ecies.doFinal(cipher, 0, cipherLength), out, outLength);
        } catch (GeneralSecurityException | RuntimeException e) {
            return DECODING_FAILED;
        }
    }

    // ---- alias store (no handle)

    @Implementation
    protected int generateEccCsrWithAlias(String subject, int alias, byte[] out, int outLength) {
        if (ShadowVosWrapperBase.gate() != 0) {
            return ShadowVosWrapperBase.gate();
        }
        try {
            KeyPair key = newKeyPair();
            byte[] csr = csrPem(subject.contains("=") ? subject : "CN=" + subject, key);
            int code = pack(out, outLength, csr, sign("SHA256withECDSA", key.getPrivate(), csr), new byte[0]);
            if (code == OK) {
                synchronized (KEYS) {
                    KEYS.put(alias, key);
                }
            }
            return code;
        } catch (Exception e) {
            return CSR_FAILED;
        }
    }

    @Implementation
    protected int deleteEccKeyWithAlias(int alias) {
        synchronized (KEYS) {
            return ShadowVosWrapperBase.gate() != 0 ? ShadowVosWrapperBase.gate() : KEYS.remove(alias) == null ? NO_ALIAS : OK;
        }
    }

    @Implementation
    protected byte[] eccSignWithAlias(byte[] data, int alias, int[] status) {
        return aliasSign("NONEwithECDSA", data, alias, status);
    }

    @Implementation
    protected byte[] eccSha1SignWithAlias(byte[] data, int alias, int[] status) {
        return aliasSign("SHA1withECDSA", data, alias, status);
    }

    @Implementation
    protected byte[] eccSha256SignWithAlias(byte[] data, int alias, int[] status) {
        return aliasSign("SHA256withECDSA", data, alias, status);
    }

    @Implementation
    protected int eccVerifyWithAlias(byte[] data, byte[] signature, int alias) {
        return aliasVerify("NONEwithECDSA", data, signature, alias);
    }

    @Implementation
    protected int eccSha1VerifyWithAlias(byte[] data, byte[] signature, int alias) {
        return aliasVerify("SHA1withECDSA", data, signature, alias);
    }

    @Implementation
    protected int eccSha256VerifyWithAlias(byte[] data, byte[] signature, int alias) {
        return aliasVerify("SHA256withECDSA", data, signature, alias);
    }

    /** Keeps the non-empty DER certificates in order; the first must be there. */
    @Implementation
    protected int addCertWithAlias(ArrayList<byte[]> certs, int alias) {
        if (ShadowVosWrapperBase.gate() != 0) {
            return ShadowVosWrapperBase.gate();
        }
        ArrayList<byte[]> chain = new ArrayList<>();
        try {
            for (byte[] der : certs) {
                if (der != null && der.length > 0) {
                    x509(der);
                    chain.add(der.clone());
                }
            }
        } catch (GeneralSecurityException e) {
            return DECODING_FAILED;
        }
        if (chain.isEmpty() || certs.get(0) == null || certs.get(0).length == 0) {
            return DECODING_FAILED;
        }
        synchronized (KEYS) {
            CERTS.put(alias, chain);
        }
        return OK;
    }

    @Implementation
    protected ArrayList<byte[]> getCertWithAlias(int alias, int[] status) {
        synchronized (KEYS) {
            ArrayList<byte[]> chain = ShadowVosWrapperBase.gate() != 0 ? null : CERTS.get(alias);
            status[0] = ShadowVosWrapperBase.gate() != 0 ? ShadowVosWrapperBase.gate() : chain == null ? NO_ALIAS : OK;
            return chain == null ? null : new ArrayList<>(chain);
        }
    }

    @Implementation
    protected int deleteCertWithAlias(int alias) {
        synchronized (KEYS) {
            return ShadowVosWrapperBase.gate() != 0 ? ShadowVosWrapperBase.gate() : CERTS.remove(alias) == null ? NO_ALIAS : OK;
        }
    }

    @Implementation
    protected int isKeyAlias(int alias) {
        synchronized (KEYS) {
            return ShadowVosWrapperBase.gate() != 0 ? ShadowVosWrapperBase.gate() : KEYS.containsKey(alias) ? OK : NO_ALIAS;
        }
    }

    @Implementation
    protected int isCertAlias(int alias) {
        synchronized (KEYS) {
            return ShadowVosWrapperBase.gate() != 0 ? ShadowVosWrapperBase.gate() : CERTS.containsKey(alias) ? OK : NO_ALIAS;
        }
    }

    @Implementation
    protected int[] getKeyAliases(int[] status) {
        return aliases(KEYS, status);
    }

    @Implementation
    protected int[] getCertAliases(int[] status) {
        return aliases(CERTS, status);
    }

    /** Empties the alias store. */
    @Implementation
    protected int resetTokenFirmware() {
        if (ShadowVosWrapperBase.gate() != 0) {
            return ShadowVosWrapperBase.gate();
        }
        synchronized (KEYS) {
            KEYS.clear();
            CERTS.clear();
        }
        return OK;
    }

    private static int[] aliases(Map<Integer, ?> store, int[] status) {
        if (ShadowVosWrapperBase.gate() != 0) {
            status[0] = ShadowVosWrapperBase.gate();
            return null;
        }
        synchronized (KEYS) {
            status[0] = OK;
            return store.keySet().stream().mapToInt(Integer::intValue).toArray();
        }
    }

    private static byte[] aliasSign(String algorithm, byte[] data, int alias, int[] status) {
        KeyPair key;
        synchronized (KEYS) {
            key = ShadowVosWrapperBase.gate() != 0 ? null : KEYS.get(alias);
        }
        if (key == null || data == null) {
            status[0] = ShadowVosWrapperBase.gate() != 0 ? ShadowVosWrapperBase.gate() : NO_ALIAS;
            return null;
        }
        try {
            byte[] sig = sign(algorithm, key.getPrivate(), data);
            status[0] = OK;
            return sig;
        } catch (GeneralSecurityException e) {
            status[0] = SIGNING_FAILED;
            return null;
        }
    }

    private static int aliasVerify(String algorithm, byte[] data, byte[] signature, int alias) {
        KeyPair key;
        synchronized (KEYS) {
            key = ShadowVosWrapperBase.gate() != 0 ? null : KEYS.get(alias);
        }
        if (key == null) {
            return ShadowVosWrapperBase.gate() != 0 ? ShadowVosWrapperBase.gate() : NO_ALIAS;
        }
        try {
            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(key.getPublic());
            verifier.update(data);
            return verifier.verify(signature) ? OK : VERIFY_FAILED;
        } catch (GeneralSecurityException | RuntimeException e) {
            return VERIFY_FAILED;
        }
    }

    // ---- helpers

    private static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /** A DER signature that does not end in 0x00 (the code trims trailing zeros off TA output). */
    private static byte[] sign(String algorithm, PrivateKey key, byte[] data) throws GeneralSecurityException {
        byte[] sig;
        do {
            Signature signer = Signature.getInstance(algorithm);
            signer.initSign(key);
            signer.update(data);
            sig = signer.sign();
        } while (sig[sig.length - 1] == 0);
        return sig;
    }

    private static byte[] csrPem(String dn, KeyPair key) throws org.bouncycastle.operator.OperatorCreationException {
        byte[] der;
        try {
            der = new JcaPKCS10CertificationRequestBuilder(new X500Name(dn), key.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withECDSA").build(key.getPrivate())).getEncoded();
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e);
        }
        return ("-----BEGIN CERTIFICATE REQUEST-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END CERTIFICATE REQUEST-----\n").getBytes(StandardCharsets.US_ASCII);
    }

    private static X509Certificate x509(byte[] der) throws GeneralSecurityException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /** Writes each part as [LE int length][bytes] into out, zero-padded. */
    private static int pack(byte[] out, int outLength, byte[]... parts) {
        int size = 0;
        for (byte[] part : parts) {
            size += 4 + part.length;
        }
        if (out == null || size > Math.min(outLength, out.length)) {
            return CSR_FAILED;
        }
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        for (byte[] part : parts) {
            buffer.putInt(part.length).put(part);
        }
        Arrays.fill(out, (byte) 0);
        System.arraycopy(buffer.array(), 0, out, 0, size);
        return OK;
    }

    private static int copy(byte[] result, byte[] out, int outLength) {
        if (out == null || result.length > Math.min(outLength, out.length)) {
            return SIGNING_FAILED;
        }
        Arrays.fill(out, (byte) 0);
        System.arraycopy(result, 0, out, 0, result.length);
        return OK;
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static void putKey(Properties p, String name, KeyPair key) {
        p.setProperty("key" + name, b64(key.getPrivate().getEncoded()));
        p.setProperty("pub" + name, b64(key.getPublic().getEncoded()));
    }

    private static KeyPair getKey(Properties p, String name) throws GeneralSecurityException {
        String priv = p.getProperty("key" + name);
        if (priv == null) {
            return null;
        }
        KeyFactory factory = KeyFactory.getInstance("EC");
        PublicKey pub = factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(p.getProperty("pub" + name))));
        return new KeyPair(pub, factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(priv))));
    }
}
