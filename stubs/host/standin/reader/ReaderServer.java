// Stand-in for the e-paper reader device (not part of the app): a small HTTP + HTTPS server that
// answers the app's pairing (register/*), login (auth), folder, document and system calls, written
// from the app's own calls. It keeps its folders, documents, files, registered clients, serial
// number and TLS certificate in a data folder, so a restart with the same folder keeps them.
package standin.reader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReaderServer implements Closeable {
    // The same group as the app's registration code: this prime with generator 2.
    private static final BigInteger PRIME = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF",
            16);
    private static final BigInteger GENERATOR = BigInteger.valueOf(2);
    private static final String ROOT = "root";
    private static final char[] KEY_PASSWORD = "reader".toCharArray();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A folder or a document, as kept in index.json. */
    static class Entry {
        String id, parentId, name, type, title, author, created, modified, reading, mark, revision;
        long size;
        boolean isNew;
    }

    /** Everything kept in index.json. */
    static class State {
        String serial;
        Map<String, Entry> entries = new LinkedHashMap<>();
        /** client id -> the client's RSA public key as PEM */
        Map<String, String> clients = new LinkedHashMap<>();
        String initializedFlag;
    }

    /** One pairing attempt, from register/pin to register (M1..M7). */
    private static class Pairing {
        byte[] serverNonce, m1Nonce, devicePub, clientPub, hmacKey, aesKey, esNonce;
        KeyPair dh;
        byte[] m3a, m3b, m3e, m5a, m5d, m5e;
    }

    /** A reply to send. */
    private static class Reply {
        int status;
        byte[] body;
        File file;
        final Map<String, String> headers = new LinkedHashMap<>();
    }

    private final File dataDir, filesDir, indexFile;
    private final long capacity;
    private final String pin;
    private final byte[] certDer;
    private final String certPem;
    private final HttpServer plainServer;
    private final HttpsServer tlsServer;
    private final ExecutorService pool;
    private State state;
    private volatile String apiVersion = "1.4";
    private volatile boolean apModeOn = true;
    private Pairing pairing;
    private final Map<String, String> nonces = new HashMap<>();
    private final Set<String> credentials = new HashSet<>();

    public ReaderServer(File dataDir, int plainPort, int tlsPort, long capacityBytes) throws Exception {
        this.dataDir = dataDir != null ? dataDir : Files.createTempDirectory("reader").toFile();
        this.filesDir = new File(this.dataDir, "files");
        this.indexFile = new File(this.dataDir, "index.json");
        this.capacity = capacityBytes;
        if (!filesDir.isDirectory() && !filesDir.mkdirs()) {
            throw new IOException("cannot create " + filesDir);
        }
        loadState();

        KeyStore keyStore = loadOrMakeKeyStore(new File(this.dataDir, "tls.p12"));
        Certificate cert = keyStore.getCertificate("reader");
        certDer = cert.getEncoded();
        certPem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(certDer)
                + "\n-----END CERTIFICATE-----\n";
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        // The PIN is drawn at random on every start and printed to standard output, where a reader
        // would show it on its own screen.
        pin = String.format(Locale.ROOT, "%04d", RANDOM.nextInt(10000));

        // Both ports are bound on loopback only, so unlike a reader on the network it answers only
        // this machine.
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "reader");
            t.setDaemon(true);
            return t;
        });
        plainServer = HttpServer.create(new InetSocketAddress(loopback, plainPort), 0);
        plainServer.createContext("/", ex -> handle(ex, false));
        plainServer.setExecutor(pool);
        tlsServer = HttpsServer.create(new InetSocketAddress(loopback, tlsPort), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        tlsServer.createContext("/", ex -> handle(ex, true));
        tlsServer.setExecutor(pool);
        plainServer.start();
        try {
            tlsServer.start();
        } catch (RuntimeException e) {
            plainServer.stop(0);
            throw e;
        }
        System.out.println("PIN: " + pin);
    }

    // ---------------------------------------------------------------- public API

    public String getPin() {
        return pin;
    }

    public synchronized String getSerialNumber() {
        return state.serial;
    }

    public void setApiVersion(String v) {
        apiVersion = v;
    }

    public boolean isApModeOn() {
        return apModeOn;
    }

    public File getDataDir() {
        return dataDir;
    }

    public synchronized String addFolder(String parentId, String name) {
        requireFolder(parentId);
        Entry e = newEntry(parentId, name, "folder");
        save();
        return e.id;
    }

    public synchronized String addDocument(String parentId, String fileName, byte[] pdf) {
        requireFolder(parentId);
        Entry e = newDocument(parentId, fileName);
        try {
            Files.write(fileOf(e).toPath(), pdf);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        e.size = pdf.length;
        save();
        return e.id;
    }

    /** The bytes of the document at that path, such as "Document/Books/a.pdf"; null when there is none. */
    public synchronized byte[] readDocument(String path) throws IOException {
        for (Entry e : state.entries.values()) {
            if ("document".equals(e.type) && path.equals(pathOf(e))) {
                return Files.readAllBytes(fileOf(e).toPath());
            }
        }
        return null;
    }

    public synchronized void setMark(String documentId, String mark) {
        Entry e = state.entries.get(documentId);
        if (e == null || !"document".equals(e.type)) {
            throw new IllegalArgumentException("no document " + documentId);
        }
        e.mark = mark;
        save();
    }

    /** The document's information as the reader keeps it (title, author), and whether it was opened. */
    public synchronized void setInfo(String documentId, String title, String author, boolean read) {
        Entry e = state.entries.get(documentId);
        e.title = title;
        e.author = author;
        e.isNew = !read;
        save();
    }

    @Override
    public void close() {
        plainServer.stop(0);
        tlsServer.stop(0);
        pool.shutdownNow();
    }

    /** Args: [dataDir]. Ports come from src/main/res/values/integers.xml under the working dir. */
    public static void main(String[] args) throws Exception {
        File dir = args.length > 0 ? new File(args[0]) : null;
        String xml = Files.readString(Path.of("src/main/res/values/integers.xml"));
        int plainPort = intResource(xml, "plain_port");
        int tlsPort = intResource(xml, "tls_port");
        ReaderServer server = new ReaderServer(dir, plainPort, tlsPort, 1L << 30);
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        System.out.println("plain port: " + plainPort + ", tls port: " + tlsPort);
        System.out.println("data dir: " + server.getDataDir().getAbsolutePath());
        System.out.println("serial: " + server.getSerialNumber() + ", PIN: " + server.getPin());
        Thread.currentThread().join();
    }

    private static int intResource(String xml, String name) {
        Matcher m = Pattern.compile("<integer name=\"" + name + "\">\\s*(\\d+)\\s*</integer>").matcher(xml);
        if (!m.find()) {
            throw new IllegalStateException("no integer resource " + name);
        }
        return Integer.parseInt(m.group(1));
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex, boolean secure) {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String method = ex.getRequestMethod();
            Reply reply;
            synchronized (this) {
                try {
                    reply = secure ? routeTls(ex, method, path, query, body) : routePlain(method, path, body);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reply = error(500, "50000", String.valueOf(e));
                }
            }
            send(ex, reply);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, Reply r) throws IOException {
        r.headers.forEach((k, v) -> {
            if (k.equals("Set-Cookie")) {
                addSpelledAsIs(ex.getResponseHeaders(), k, v);
            } else {
                ex.getResponseHeaders().add(k, v);
            }
        });
        long length = r.file != null ? r.file.length() : r.body != null ? r.body.length : 0;
        // -1 means no body; 0 would mean chunked.
        ex.sendResponseHeaders(r.status, r.status == 204 || length == 0 ? -1 : length);
        if (length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                if (r.file != null) {
                    try (FileInputStream in = new FileInputStream(r.file)) {
                        in.transferTo(os);
                    }
                } else {
                    os.write(r.body);
                }
            }
        }
    }

    /**
     * The JDK's server rewrites every header name as "Set-cookie", but the app looks the login
     * cookie up as exactly "Set-Cookie" (PutAuthCall), which a phone's case-insensitive header map
     * forgives and the JVM's does not. So this one header goes into the map under its usual
     * spelling, past the rewriting.
     */
    @SuppressWarnings("unchecked")
    private static void addSpelledAsIs(Headers headers, String name, String value) {
        try {
            Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            Map<String, List<String>> map = (Map<String, List<String>>) unsafe.getObject(headers,
                    unsafe.objectFieldOffset(Headers.class.getDeclaredField("map")));
            map.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        } catch (ReflectiveOperationException | RuntimeException e) {
            headers.add(name, value);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Reply json(int status, Object value) {
        Reply r = new Reply();
        r.status = status;
        r.body = new GsonBuilder().disableHtmlEscaping().create().toJson(value).getBytes(StandardCharsets.UTF_8);
        r.headers.put("Content-Type", "application/json; charset=utf-8");
        return r;
    }

    private static Reply noContent() {
        Reply r = new Reply();
        r.status = 204;
        return r;
    }

    private static Reply error(int status, String code, String message) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("error_code", code);
        m.put("message", message);
        return json(status, m);
    }

    private static Map<String, Object> value(Object v) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("value", v);
        return m;
    }

    private static JsonObject parseJson(byte[] body) {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        return s.isEmpty() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    // ---------------------------------------------------------------- plain port: version, serial, pairing

    private Reply routePlain(String method, String path, byte[] body) {
        try {
            switch (method + " " + path) {
                case "GET api_version":
                    return json(200, value(apiVersion));
                case "GET register/serial_number":
                    return json(200, value(state.serial));
                case "POST register/pin":
                    return registerPin();
                case "POST register/hash":
                    return registerHash(parseJson(body));
                case "POST register/ca":
                    return registerCa(parseJson(body));
                case "POST register":
                    return register(parseJson(body));
                case "PUT register/cleanup":
                    pairing = null;
                    return noContent();
                default:
                    return error(404, "40400", "no such call: " + method + " " + path);
            }
        } catch (java.security.GeneralSecurityException | IOException | IllegalArgumentException e) {
            pairing = null;
            return error(400, "40000", "registration failed: " + e);
        }
    }

    /** M1: the device's nonces and its Diffie-Hellman public value. */
    private Reply registerPin() throws java.security.GeneralSecurityException {
        Pairing p = new Pairing();
        p.serverNonce = random(16);
        p.m1Nonce = random(16);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
        kpg.initialize(new DHParameterSpec(PRIME, GENERATOR), RANDOM);
        p.dh = kpg.generateKeyPair();
        p.devicePub = ((DHPublicKey) p.dh.getPublic()).getY().toByteArray();
        pairing = p;
        Map<String, String> m = new LinkedHashMap<>();
        m.put("a", b64(p.serverNonce));
        m.put("b", b64(p.m1Nonce));
        m.put("c", b64(p.devicePub));
        return json(200, m);
    }

    /** M2 -> M3: derive the keys, check the client's MAC, commit to the device nonce and PIN. */
    private Reply registerHash(JsonObject req) throws java.security.GeneralSecurityException, IOException {
        Pairing p = currentPairing(req);
        byte[] m2Nonce = unb64(str(req, "b"));
        if (!Arrays.equals(p.m1Nonce, unb64(str(req, "c")))) {
            throw new IllegalArgumentException("M2 nonce mismatch");
        }
        p.clientPub = unb64(str(req, "d"));
        byte[] m2Hash = unb64(str(req, "e"));

        PublicKey clientKey = KeyFactory.getInstance("DH")
                .generatePublic(new DHPublicKeySpec(new BigInteger(p.clientPub), PRIME, GENERATOR));
        KeyAgreement ka = KeyAgreement.getInstance("DH");
        ka.init(p.dh.getPrivate());
        ka.doPhase(clientKey, true);
        byte[] shared = MessageDigest.getInstance("SHA-256").digest(ka.generateSecret());
        PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA256Digest());
        gen.init(shared, concat(p.serverNonce, p.m1Nonce, m2Nonce), 10000);
        byte[] keys = ((KeyParameter) gen.generateDerivedParameters(384)).getKey();
        p.hmacKey = Arrays.copyOfRange(keys, 0, 32);
        p.aesKey = Arrays.copyOfRange(keys, 32, 48);

        byte[] expected = hmac(p.hmacKey, concat(p.serverNonce, p.m1Nonce, p.devicePub, p.serverNonce,
                m2Nonce, p.m1Nonce, p.clientPub));
        if (!MessageDigest.isEqual(expected, m2Hash)) {
            throw new IllegalArgumentException("M2 MAC mismatch");
        }
        byte[] transcript = concat(p.serverNonce, m2Nonce, p.m1Nonce, p.clientPub, m2Hash);

        p.esNonce = random(16);
        p.m3a = random(16);
        p.m3b = hmac(p.hmacKey, concat(p.esNonce, nameBlob(p), p.devicePub, p.clientPub));
        p.m3e = hmac(p.hmacKey, concat(transcript, p.m3a, p.m3b));
        Map<String, String> m = new LinkedHashMap<>();
        m.put("a", b64(p.m3a));
        m.put("b", b64(p.m3b));
        m.put("e", b64(p.m3e));
        return json(200, m);
    }

    /** M4 -> M5: check the client's PIN proof, then hand over the device nonce and certificate. */
    private Reply registerCa(JsonObject req) throws java.security.GeneralSecurityException, IOException {
        Pairing p = currentPairing(req);
        if (p.hmacKey == null) {
            throw new IllegalArgumentException("M4 before M2");
        }
        byte[] m4Hash = unb64(str(req, "b"));
        byte[] encrypted = unb64(str(req, "d"));
        byte[] m4DataHash = unb64(str(req, "e"));
        byte[] expected = hmac(p.hmacKey, concat(p.m3a, p.m3b, p.m3e, p.serverNonce, m4Hash, encrypted));
        if (!MessageDigest.isEqual(expected, m4DataHash)) {
            throw new IllegalArgumentException("M4 MAC mismatch");
        }
        byte[] m4Nonce = aesDecrypt(p, encrypted);
        byte[] pinProof = hmac(p.hmacKey, concat(m4Nonce, nameBlob(p), p.devicePub, p.clientPub));
        if (!MessageDigest.isEqual(pinProof, m4Hash)) {
            pairing = null;
            return error(403, "40301", "incorrect PIN");
        }
        byte[] transcript = concat(p.serverNonce, m4Hash, encrypted, m4DataHash);
        p.m5a = random(16);
        p.m5d = aesEncrypt(p, concat(p.esNonce, certPem.getBytes(StandardCharsets.UTF_8)));
        p.m5e = hmac(p.hmacKey, concat(transcript, p.m5a, p.m5d));
        Map<String, String> m = new LinkedHashMap<>();
        m.put("a", b64(p.m5a));
        m.put("d", b64(p.m5d));
        m.put("e", b64(p.m5e));
        return json(200, m);
    }

    /** M6 -> M7: learn the client's id and RSA public key. */
    private Reply register(JsonObject req) throws java.security.GeneralSecurityException, IOException {
        Pairing p = currentPairing(req);
        if (p.m5e == null) {
            throw new IllegalArgumentException("M6 before M4");
        }
        byte[] data = unb64(str(req, "d"));
        byte[] expected = hmac(p.hmacKey, concat(p.m5a, p.m5d, p.m5e, p.serverNonce, data));
        if (!MessageDigest.isEqual(expected, unb64(str(req, "e")))) {
            throw new IllegalArgumentException("M6 MAC mismatch");
        }
        String text = new String(aesDecrypt(p, data), StandardCharsets.UTF_8);
        int at = text.indexOf("-----BEGIN");
        if (at <= 0) {
            throw new IllegalArgumentException("M6 without client id or key");
        }
        String clientId = text.substring(0, at);
        String pem = text.substring(at);
        parsePublicKey(pem);
        state.clients.put(clientId, pem);
        save();
        pairing = null;
        return noContent();
    }

    private Pairing currentPairing(JsonObject req) {
        Pairing p = pairing;
        if (p == null || !Arrays.equals(p.serverNonce, unb64(str(req, "a")))) {
            throw new IllegalArgumentException("no such registration session");
        }
        return p;
    }

    private byte[] nameBlob(Pairing p) throws java.security.GeneralSecurityException {
        return hmac(p.hmacKey, pin.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- TLS port

    private Reply routeTls(HttpExchange ex, String method, String path, Map<String, String> q, byte[] body)
            throws IOException {
        String[] s = path.split("/");
        if (method.equals("GET") && s.length == 3 && s[0].equals("auth") && s[1].equals("nonce")) {
            if (!state.clients.containsKey(s[2])) {
                return error(404, "40401", "unknown client");
            }
            String nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(random(24));
            nonces.put(s[2], nonce);
            Map<String, String> m = new LinkedHashMap<>();
            m.put("nonce", nonce);
            return json(200, m);
        }
        if (method.equals("PUT") && path.equals("auth")) {
            return auth(parseJson(body));
        }
        if (!hasCredentials(ex)) {
            return error(401, "40100", "not authenticated");
        }
        switch (method + " " + path) {
            case "GET system/status/storage": {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("available", available());
                m.put("capacity", capacity);
                return json(200, m);
            }
            case "PUT system/configs/initialized_flag":
                state.initializedFlag = str(parseJson(body), "value");
                save();
                return json(200, value(state.initializedFlag));
            case "PUT system/configs/wifi_apmode":
                // Only the flag changes: both servers keep listening, and no network is affected,
                // as a reader's access-point mode would be.
                apModeOn = !"off".equals(str(parseJson(body), "value"));
                return noContent();
            case "POST folders2":
                return createFolder(parseJson(body));
            case "GET documents2":
                return listDocuments(q);
            case "POST documents2":
                return createDocument(parseJson(body));
            default:
                break;
        }
        if (method.equals("GET") && s.length == 2 && s[0].equals("folders2")) {
            Entry f = state.entries.get(s[1]);
            if (f == null || !"folder".equals(f.type)) {
                return error(404, "40401", "no such folder");
            }
            return json(200, toJson(f));
        }
        if (method.equals("GET") && s.length == 3 && s[0].equals("folders") && s[2].equals("entries2")) {
            Entry f = state.entries.get(s[1]);
            if (f == null || !"folder".equals(f.type)) {
                return error(404, "40401", "no such folder");
            }
            List<Entry> children = new ArrayList<>();
            for (Entry e : state.entries.values()) {
                if (f.id.equals(e.parentId)) {
                    children.add(e);
                }
            }
            return entryList(children, q);
        }
        if (s.length == 3 && s[0].equals("documents") && s[2].equals("file")) {
            Entry d = state.entries.get(s[1]);
            if (d == null || !"document".equals(d.type)) {
                return error(404, "40401", "no such document");
            }
            if (method.equals("GET")) {
                Reply r = new Reply();
                r.status = 200;
                r.file = fileOf(d);
                r.headers.put("Content-Type", "application/pdf");
                return r;
            }
            if (method.equals("PUT")) {
                return putFile(ex, d, q, body);
            }
        }
        return error(404, "40400", "no such call: " + method + " " + path);
    }

    private Reply auth(JsonObject req) {
        String clientId = str(req, "client_id");
        String pem = clientId == null ? null : state.clients.get(clientId);
        String nonce = clientId == null ? null : nonces.remove(clientId);
        try {
            if (pem != null && nonce != null) {
                Signature sig = Signature.getInstance("SHA256withRSA");
                sig.initVerify(parsePublicKey(pem));
                sig.update(nonce.getBytes(StandardCharsets.UTF_8));
                if (sig.verify(Base64.getDecoder().decode(str(req, "nonce_signed")))) {
                    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random(24));
                    credentials.add(token);
                    Reply r = noContent();
                    r.headers.put("Set-Cookie", "Credentials=" + token + "; Path=/");
                    return r;
                }
            }
        } catch (java.security.GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            // falls through to the refusal below
        }
        return error(404, "40401", "client not registered or signature invalid");
    }

    private boolean hasCredentials(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return false;
        }
        for (String header : headers) {
            for (String part : header.split("[;,]")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].trim().equals("Credentials")
                        && credentials.contains(kv[1].trim().replace("\"", ""))) {
                    return true;
                }
            }
        }
        return false;
    }

    private Reply createFolder(JsonObject req) {
        String name = str(req, "folder_name");
        String parentId = str(req, "parent_folder_id");
        if (name == null || name.trim().isEmpty()) {
            return error(400, "40006", "invalid folder name");
        }
        Entry parent = parentId == null ? null : state.entries.get(parentId);
        if (parent == null || !"folder".equals(parent.type)) {
            return error(404, "40012", "parent folder not found");
        }
        if (nameTaken(parentId, name)) {
            return error(400, "40007", "name already used");
        }
        Entry e = newEntry(parentId, name, "folder");
        save();
        Map<String, String> m = new LinkedHashMap<>();
        m.put("folder_id", e.id);
        return json(200, m);
    }

    private Reply createDocument(JsonObject req) {
        String name = str(req, "file_name");
        String parentId = str(req, "parent_folder_id");
        if (name == null || name.trim().isEmpty()) {
            return error(400, "40006", "invalid file name");
        }
        Entry parent = parentId == null ? null : state.entries.get(parentId);
        if (parent == null || !"folder".equals(parent.type)) {
            return error(404, "40012", "parent folder not found");
        }
        if (nameTaken(parentId, name)) {
            return error(400, "40007", "name already used");
        }
        Entry e = newDocument(parentId, name);
        save();
        Map<String, String> m = new LinkedHashMap<>();
        m.put("document_id", e.id);
        return json(200, m);
    }

    private Reply listDocuments(Map<String, String> q) {
        String target = q.get("search_target");
        String keyword = q.getOrDefault("search_keyword", "");
        String origin = q.getOrDefault("origin_folder_id", ROOT);
        if (target != null && state.entries.get(origin) == null) {
            return error(404, "40401", "no such folder");
        }
        List<Entry> found = new ArrayList<>();
        for (Entry e : state.entries.values()) {
            if (!"document".equals(e.type)) {
                continue;
            }
            if (target != null) {
                if (!isUnder(e, origin)) {
                    continue;
                }
                if (target.equals("document_meta")) {
                    String k = keyword.toLowerCase(Locale.ROOT);
                    if (!(contains(e.name, k) || contains(e.title, k) || contains(e.author, k))) {
                        continue;
                    }
                } else if (target.equals("annotation_pattern")) {
                    if (!keyword.equals(e.mark)) {
                        continue;
                    }
                } else {
                    return error(400, "40006", "unknown search_target");
                }
            }
            found.add(e);
        }
        return entryList(found, q);
    }

    private Reply putFile(HttpExchange ex, Entry d, Map<String, String> q, byte[] body) throws IOException {
        long offset = Long.parseLong(q.getOrDefault("offset_bytes", "0"));
        long total = Long.parseLong(q.getOrDefault("total_bytes", "0"));
        byte[] part = multipartFile(ex.getRequestHeaders().getFirst("Content-Type"), body);
        if (part == null) {
            return error(400, "40006", "no file part");
        }
        File f = fileOf(d);
        long oldSize = offset == 0 ? 0 : f.length();
        long newSize = Math.max(oldSize, offset + part.length);
        if (newSize - d.size > available()) {
            return error(507, "50700", "storage full");
        }
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            if (offset == 0) {
                raf.setLength(0);
            }
            raf.seek(offset);
            raf.write(part);
        }
        d.size = f.length();
        d.modified = now();
        d.revision = UUID.randomUUID().toString().replace("-", "");
        save();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("file_revision", d.revision);
        m.put("current_bytes", d.size);
        m.put("received_bytes", (long) part.length);
        m.put("completed", String.valueOf(d.size >= total));
        return json(200, m);
    }

    /** The bytes of the single "file" part of a multipart/form-data body. */
    private static byte[] multipartFile(String contentType, byte[] body) {
        Matcher m = contentType == null ? null
                : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (m == null || !m.find()) {
            return null;
        }
        byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.US_ASCII);
        int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), 0);
        if (headersEnd < 0) {
            return null;
        }
        int start = headersEnd + 4;
        int end = indexOf(body, delimiter, start);
        return end < 0 ? null : Arrays.copyOfRange(body, start, end);
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- entries

    private Reply entryList(List<Entry> list, Map<String, String> q) {
        list.sort(order(q.getOrDefault("order_type", "entry_name_asc")));
        if (q.containsKey("limit")) {
            int limit = Integer.parseInt(q.get("limit"));
            if (list.size() > limit) {
                list = new ArrayList<>(list.subList(0, limit));
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        StringBuilder hash = new StringBuilder();
        for (Entry e : list) {
            out.add(toJson(e));
            hash.append(e.id).append(':').append(e.revision).append(';');
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("count", out.size());
        m.put("entry_list", out);
        m.put("entry_list_hash", sha256Hex(hash.toString()));
        return json(200, m);
    }

    private static Comparator<Entry> order(String orderType) {
        Comparator<Entry> byName = Comparator.comparing(e -> nz(e.name), String.CASE_INSENSITIVE_ORDER);
        Comparator<Entry> c;
        switch (orderType) {
            case "title_asc":
                c = Comparator.comparing(e -> nz(e.title != null ? e.title : e.name), String.CASE_INSENSITIVE_ORDER);
                break;
            case "author_asc":
                c = Comparator.comparing(e -> nz(e.author), String.CASE_INSENSITIVE_ORDER);
                break;
            case "reading_date_desc":
                c = Comparator.comparing((Entry e) -> nz(e.reading)).reversed();
                break;
            case "modified_date_desc":
                c = Comparator.comparing((Entry e) -> nz(e.modified != null ? e.modified : e.created)).reversed();
                break;
            default:
                c = byName;
        }
        return c.thenComparing(byName);
    }

    private Map<String, Object> toJson(Entry e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("entry_id", e.id);
        m.put("entry_name", e.name);
        m.put("entry_path", pathOf(e));
        m.put("entry_type", e.type);
        m.put("parent_folder_id", e.parentId);
        m.put("created_date", e.created);
        if ("document".equals(e.type)) {
            m.put("document_type", "normal");
            m.put("mime_type", "application/pdf");
            m.put("file_size", e.size);
            m.put("file_revision", e.revision);
            m.put("title", e.title);
            m.put("author", e.author);
            m.put("modified_date", e.modified);
            m.put("reading_date", e.reading);
            m.put("is_new", e.isNew);
        }
        return m;
    }

    private String pathOf(Entry e) {
        return e.parentId == null ? e.name : pathOf(state.entries.get(e.parentId)) + "/" + e.name;
    }

    private boolean isUnder(Entry e, String folderId) {
        for (String p = e.parentId; p != null; p = state.entries.get(p).parentId) {
            if (p.equals(folderId)) {
                return true;
            }
        }
        return false;
    }

    private boolean nameTaken(String parentId, String name) {
        for (Entry e : state.entries.values()) {
            if (parentId.equals(e.parentId) && name.equals(e.name)) {
                return true;
            }
        }
        return false;
    }

    private void requireFolder(String id) {
        Entry f = state.entries.get(id);
        if (f == null || !"folder".equals(f.type)) {
            throw new IllegalArgumentException("no folder " + id);
        }
    }

    private Entry newEntry(String parentId, String name, String type) {
        Entry e = new Entry();
        e.id = UUID.randomUUID().toString();
        e.parentId = parentId;
        e.name = name;
        e.type = type;
        e.created = now();
        state.entries.put(e.id, e);
        return e;
    }

    private Entry newDocument(String parentId, String fileName) {
        Entry e = newEntry(parentId, fileName, "document");
        e.title = fileName.replaceFirst("(?i)\\.pdf$", "");
        e.author = "";
        e.modified = e.created;
        e.reading = e.created;
        e.isNew = true;
        e.revision = UUID.randomUUID().toString().replace("-", "");
        try {
            Files.write(fileOf(e).toPath(), new byte[0]);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        return e;
    }

    private File fileOf(Entry e) {
        return new File(filesDir, e.id);
    }

    /**
     * Free space is the capacity passed to the constructor less the sizes recorded in the index.
     * It is not measured from any disk.
     */
    private long available() {
        long used = 0;
        for (Entry e : state.entries.values()) {
            used += e.size;
        }
        return Math.max(0, capacity - used);
    }

    // ---------------------------------------------------------------- state and certificate files

    private void loadState() throws IOException {
        if (indexFile.isFile()) {
            state = new Gson().fromJson(Files.readString(indexFile.toPath()), State.class);
        } else {
            state = new State();
            // The serial number is random on first start and then kept in index.json, not fixed by
            // hardware.
            state.serial = "5" + String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
            Entry root = new Entry();
            root.id = ROOT;
            root.name = "Document";
            root.type = "folder";
            root.created = now();
            state.entries.put(ROOT, root);
            save();
        }
    }

    private void save() {
        try {
            File tmp = new File(dataDir, "index.json.tmp");
            Files.writeString(tmp.toPath(), GSON.toJson(state));
            Files.move(tmp.toPath(), indexFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The TLS key and self-signed certificate: made on first start, then kept in the data folder. */
    private static KeyStore loadOrMakeKeyStore(File file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        if (file.isFile()) {
            try (FileInputStream in = new FileInputStream(file)) {
                ks.load(in, KEY_PASSWORD);
            }
            return ks;
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=reader");
        Instant now = Instant.now();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                new BigInteger(64, RANDOM), Date.from(now.minus(1, ChronoUnit.DAYS)),
                Date.from(now.plus(3650, ChronoUnit.DAYS)), name, kp.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"),
                new GeneralName(GeneralName.dNSName, "localhost")}));
        X509Certificate cert = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        ks.load(null, null);
        ks.setKeyEntry("reader", kp.getPrivate(), KEY_PASSWORD, new Certificate[]{cert});
        try (FileOutputStream out = new FileOutputStream(file)) {
            ks.store(out, KEY_PASSWORD);
        }
        return ks;
    }

    // ---------------------------------------------------------------- crypto helpers

    private static PublicKey parsePublicKey(String pem) throws java.security.GeneralSecurityException {
        String b64 = pem.replaceAll("-----(BEGIN|END)[^-]*-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(b64)));
    }

    private static byte[] hmac(byte[] key, byte[] data) throws java.security.GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /** plaintext + 8-byte truncated HMAC, AES/CBC/PKCS5Padding, then the 16-byte IV appended. */
    private static byte[] aesEncrypt(Pairing p, byte[] data) throws java.security.GeneralSecurityException, IOException {
        byte[] msg = concat(data, Arrays.copyOf(hmac(p.hmacKey, data), 8));
        byte[] iv = random(16);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(p.aesKey, "AES"), new IvParameterSpec(iv));
        return concat(c.doFinal(msg), iv);
    }

    private static byte[] aesDecrypt(Pairing p, byte[] data) throws java.security.GeneralSecurityException {
        if (data.length < 32) {
            throw new IllegalArgumentException("ciphertext too short");
        }
        byte[] iv = Arrays.copyOfRange(data, data.length - 16, data.length);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(p.aesKey, "AES"), new IvParameterSpec(iv));
        byte[] plain = c.doFinal(data, 0, data.length - 16);
        if (plain.length < 8) {
            throw new IllegalArgumentException("plaintext too short");
        }
        byte[] body = Arrays.copyOf(plain, plain.length - 8);
        byte[] tag = Arrays.copyOfRange(plain, plain.length - 8, plain.length);
        if (!MessageDigest.isEqual(tag, Arrays.copyOf(hmac(p.hmacKey, body), 8))) {
            throw new IllegalArgumentException("ciphertext MAC mismatch");
        }
        return body;
    }

    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private static byte[] unb64(String s) {
        if (s == null) {
            throw new IllegalArgumentException("missing field");
        }
        return Base64.getDecoder().decode(s);
    }

    private static String sha256Hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean contains(String field, String lowerKeyword) {
        return field != null && field.toLowerCase(Locale.ROOT).contains(lowerKeyword);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
