/*
 * Holds the address, ports, cookie jar and TLS material for one server, shared by the ApiRequests
 * built against it. setCertificate copies the certificate bytes and rebuilds trustStore, which
 * ApiRequest uses for trust; its hostname verifier also pins those raw bytes. setPrivateKey copies
 * the PKCS#8 key and derives publicKeyPem from it. Both setters must run before the derived fields
 * are read, because nothing computes them lazily.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import jp.co.draratro.DigitalPaperAppForMobile.util.Base64Helper;

public class ServerConfig {
    public final String host;
    public final int plainPort;
    public final int securePort;
    /**
     * One CookieManager per server, whose store ApiRequest reads to send cookies on secure calls.
     */
    public final CookieManager cookieManager = new CookieManager();

    public byte[] publicKeyPem;
    public byte[] privateKey;
    public byte[] certificate;

    public ServerConfig(final String host, final int plainPort, final int securePort) {
        this.host = host;
        this.plainPort = plainPort;
        this.securePort = securePort;
    }

    /**
     * Rebuilds the public key from the private key's modulus with exponent 65537 (F4), so it
     * matches only keys generated with that exponent. The Base64 text is wrapped at 64 characters:
     * a 300-character string gives four 64-character lines and one of 44, each followed by a
     * newline, with no newline after the END line.
     */
    private void derivePublicKeyPem() throws NoSuchAlgorithmException, InvalidKeySpecException {
        final PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKey);

        final KeyFactory kf = KeyFactory.getInstance("RSA");

        final RSAPrivateKey priv = (RSAPrivateKey) kf.generatePrivate(privateKeySpec);
        final RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(priv.getModulus(), RSAKeyGenParameterSpec.F4);

        final PublicKey publicKey = kf.generatePublic(publicKeySpec);

        final String keyString = Base64Helper.encode(publicKey.getEncoded());

        final StringBuilder sb = new StringBuilder();
        sb.append("-----BEGIN PUBLIC KEY-----\n");
        for (int i = 0; i < keyString.length(); i += 64) {
            sb.append(keyString.substring(i, Math.min(i + 64, keyString.length())));
            sb.append("\n");
        }
        sb.append("-----END PUBLIC KEY-----");

        publicKeyPem = sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    public KeyStore trustStore;

    private void loadTrustStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (certificate == null) {
            trustStore = null;
            throw new IllegalArgumentException("cert is null");
        }

        trustStore = KeyStore.getInstance(KeyStore.getDefaultType());

        final char[] pwdChars = "password".toCharArray();
        // Loading with a null stream creates an empty store.
        trustStore.load(null, pwdChars);

        final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        final ByteArrayInputStream bais = new ByteArrayInputStream(certificate);
        Certificate cert = null;
        // Parses certificates back to back from the bytes; only the last one parsed is stored.
        while (bais.available() > 0) {
            cert = certificateFactory.generateCertificate(bais);
        }

        final KeyStore.TrustedCertificateEntry certificateEntry = new KeyStore.TrustedCertificateEntry(cert);
        // Each call builds a fresh store holding just this one entry, replacing the previous
        // trustStore.
        trustStore.setEntry("dp_cert", certificateEntry, null);

    }

    /**
     * The copy keeps later changes to the caller's array out of the pin. If parsing fails,
     * certificate already holds the new bytes and trustStore is a new store without the entry.
     */
    public void setCertificate(final byte[] certificate) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        this.certificate = Arrays.copyOf(certificate, certificate.length);
        loadTrustStore();
    }

    /**
     * Same copy-then-derive order: an invalid key throws after privateKey is replaced, leaving
     * publicKeyPem from the previous key.
     */
    public void setPrivateKey(final byte[] privateKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        this.privateKey = Arrays.copyOf(privateKey, privateKey.length);
        derivePublicKeyPem();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "host:" + host +
                ", plainPort:" + plainPort +
                ", securePort:" + securePort + "}";
    }
}
