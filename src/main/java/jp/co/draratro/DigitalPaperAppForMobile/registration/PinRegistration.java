/*
 * Runs a PIN-based pairing exchange with a device over seven messages, M1 to M7, that all rest on
 * one Diffie-Hellman agreement. prepare sends M1, derives an HMAC key and an AES key from the
 * agreed secret and three nonces, posts M2 and keeps the M3 reply. apply then verifies M3, mixes
 * the PIN into M4, verifies and decrypts M5 to get the device certificate, and sends M6 with the
 * encrypted client id and public key. Each outbound HMAC covers the transcript field the previous
 * step left behind, so the build methods must run in the order hash, CA, final on one instance.
 * Results reach the caller through ResultCallback, and apply ends every run with a cleanup call.
 */
package jp.co.draratro.DigitalPaperAppForMobile.registration;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.draratro.DigitalPaperAppForMobile.api.ApiException;
import jp.co.draratro.DigitalPaperAppForMobile.api.ServerConfig;
import jp.co.draratro.DigitalPaperAppForMobile.api.call.PostRegisterCall;
import jp.co.draratro.DigitalPaperAppForMobile.api.call.PostRegisterCaCall;
import jp.co.draratro.DigitalPaperAppForMobile.api.call.PostRegisterHashCall;
import jp.co.draratro.DigitalPaperAppForMobile.api.call.PostRegisterPinCall;
import jp.co.draratro.DigitalPaperAppForMobile.api.call.PutRegisterCleanupCall;
import jp.co.draratro.DigitalPaperAppForMobile.api.call.PutSystemConfigsInitializedFlagCall;
import jp.co.draratro.DigitalPaperAppForMobile.api.ApiRequest.ApiResponse;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.request.M2PostRegisterHashRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.request.M4PostRegisterCaRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.request.M6PostRegisterRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.request.PutSystemConfigsInitializedFlagRequest;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.M1PostRegisterPinResponse;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.M3PostRegisterHashResponse;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.M5PostRegisterCaResponse;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.M7PostRegisterResponse;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.PutRegisterCleanupResponse;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.PutSystemConfigsInitializedFlagResponse;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.BaseResultHandler;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.ClientKeyStore;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.ErrorResult;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.ResultCallback;
import jp.co.draratro.DigitalPaperAppForMobile.util.Base64Helper;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Digital Paper との接続登録処理クラス
 */
public class PinRegistration extends BaseResultHandler {

    private static final String TAG = PinRegistration.class.getSimpleName();

    private final Context context;
    /**
     * Can be replaced through setSession; buildFinalRequest stores the decoded device certificate
     * in it and reads its publicKeyPem for M6.
     */
    private ServerConfig session;
    /**
     * Modulus and generator for every key pair and peer key built in buildHashRequest, set once by
     * the static block at the end of the class.
     */
    private static final BigInteger PRIME;
    private static final BigInteger GENERATOR;

    // メソッド間で共有するデータ
    private byte[] serverNonce;
    /**
     * Raw bytes of M1 c. They are read as an integer for the key agreement and reused unchanged
     * inside the M4 hash and the M5 check.
     */
    private byte[] peerPublicKey;
    /**
     * First 32 of the 48 PBKDF2 output bytes. It keys every HMAC in the exchange, including the
     * 8-byte tags added by aesEncrypt and checked by aesDecrypt.
     */
    private byte[] hmacKey;
    /**
     * Last 16 of the 48 PBKDF2 bytes, so the CBC cipher runs as AES-128.
     */
    private byte[] aesKey;
    /**
     * Bytes that the next inbound signature must cover. buildHashRequest sets it, buildCaRequest
     * checks M3 against it and replaces it, and buildFinalRequest checks M5 against it and
     * replaces it.
     */
    private byte[] transcript;
    /**
     * Value b from M3. buildFinalRequest requires it to equal an HMAC that can only be computed
     * once M5 reveals its nonce.
     */
    private byte[] peerNonce;
    private byte[] pinHash;
    /**
     * Own public value as BigInteger.toByteArray output, which may carry a leading zero byte. The
     * same bytes go into M2 d and into every later hash that names both keys.
     */
    private byte[] localPublicKey;

    /**
     * M3 as received at the end of prepare. apply hands it to buildCaRequest, so it stays null
     * until prepare succeeds.
     */
    private M3PostRegisterHashResponse hashResponse;
    /**
     * Key store entry name under which apply saves the certificate. It must be set through
     * setDeviceName before apply.
     */
    private String deviceName;


    /**
     * コンストラクタ
     *
     * @param context Context
     * @param session ServerConfig
     */
    public PinRegistration(Context context, ServerConfig session) {
        this.context = context;
        this.session = session;
    }

    /**
     * Every request field passes through this helper. Base64 text is ASCII, so the NFC pass keeps
     * the encoded characters as they are.
     */
    private String toNormalizedBase64(byte[] data) {
        return java.text.Normalizer.normalize(Base64Helper.encode(data), java.text.Normalizer.Form.NFC);
    }

    /**
     * M2PostRegisterHashRequest作成
     * @param m1Response M1PostRegisterPinResponse
     * @return M2PostRegisterHashRequest
     * @throws IOException 例外
     * @throws GeneralSecurityException 例外
     */
    private M2PostRegisterHashRequest buildHashRequest(M1PostRegisterPinResponse m1Response)
            throws IOException, GeneralSecurityException {
        Log.trace(m1Response);

        // The server nonce is echoed as field a of M2, M4 and M6 and is also the first part of the
        // PBKDF2 salt.
        serverNonce = Base64Helper.decode(m1Response.a);
        byte[] m1Nonce = Base64Helper.decode(m1Response.b);
        // The c field of M1 carries the peer's Diffie-Hellman public value. The field
        // names in M1 to M6 do not describe their contents, and only the fixed mapping matters.
        peerPublicKey = Base64Helper.decode(m1Response.c);

        KeyAgreement keyAgreement = KeyAgreement.getInstance("DH");
        DHParameterSpec parameterSpec = new DHParameterSpec(PRIME, GENERATOR);
        // A fresh key pair on the fixed group is made on each call, so running prepare again
        // replaces all derived keys.
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("DH");
        keyPairGenerator.initialize(parameterSpec, new SecureRandom());
        KeyPair localKeyPair = keyPairGenerator.generateKeyPair();
        keyAgreement.init(localKeyPair.getPrivate());

        localPublicKey = ((DHPublicKey) localKeyPair.getPublic())
                .getY().toByteArray();

        KeyFactory keyFactory = KeyFactory.getInstance("DH");
        // new BigInteger(byte[]) reads the bytes as a big-endian two's-complement integer.
        KeySpec keySpec = new DHPublicKeySpec(new BigInteger(peerPublicKey), PRIME, GENERATOR);
        DHPublicKey peerKey = (DHPublicKey) keyFactory.generatePublic(keySpec);

        if (peerKey == null){
            throw new GeneralSecurityException("key is null.");
        }

        keyAgreement.doPhase(peerKey, true);

        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        // The raw shared secret is hashed to 32 bytes before it serves as the PBKDF2 password.
        byte[] sharedKey = messageDigest.digest(keyAgreement.generateSecret());

        byte[] m2GeneratedNonce = randomBytes(16);
        PKCS5S2ParametersGenerator pkcs5S2ParametersGenerator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        byte[] salt = concat(serverNonce, m1Nonce, m2GeneratedNonce);
        // PBKDF2 with HMAC-SHA256 and 10000 iterations, salted with the server nonce, M1 b and the
        // own M2 nonce in that order. Any change to the order or the count breaks key agreement
        // with the peer.
        pkcs5S2ParametersGenerator.init(sharedKey, salt, 10000);

        // 384 bits give 48 bytes, which are split below into a 32-byte HMAC key and a 16-byte AES
        // key.
        KeyParameter keyParameter = (KeyParameter) pkcs5S2ParametersGenerator.generateDerivedParameters(384);
        byte[] keyBytes = keyParameter.getKey();

        hmacKey = Arrays.copyOfRange(keyBytes, 0, 32);
        aesKey = Arrays.copyOfRange(keyBytes, 32, 48);

        //  M2 messageHash
        byte[] m2Data = concat(serverNonce, m1Nonce, this.peerPublicKey, serverNonce, m2GeneratedNonce, m1Nonce,
                localPublicKey);
        // The HMAC input repeats serverNonce and m1Nonce at fixed positions. The peer has to
        // rebuild exactly this byte sequence to verify M2 e.
        byte[] m2Hash = hmacSha256(hmacKey, m2Data);
        // The transcript is the M2 fields a to e in sending order, so the M3 signature is checked
        // against exactly what was sent.
        transcript = concat(serverNonce, m2GeneratedNonce, m1Nonce, localPublicKey, m2Hash);

        // M2PostRegisterHashRequest
        M2PostRegisterHashRequest m2Request = new M2PostRegisterHashRequest();
        m2Request.a = toNormalizedBase64(serverNonce);
        m2Request.b = toNormalizedBase64(m2GeneratedNonce);
        m2Request.c = toNormalizedBase64(m1Nonce);
        m2Request.d = toNormalizedBase64(localPublicKey);
        m2Request.e = toNormalizedBase64(m2Hash);
        Log.trace(m2Request);
        return m2Request;
    }

    /**
     * M4PostRegisterCaRequest作成
     * @param m3Response M3PostRegisterHashResponse
     * @param pin PIN
     * @return M4PostRegisterCaRequest
     * @throws IOException 例外
     * @throws GeneralSecurityException 例外
     */
    private M4PostRegisterCaRequest buildCaRequest(M3PostRegisterHashResponse m3Response, String pin)
            throws IOException, GeneralSecurityException {
        Log.trace(m3Response, pin);

        // M3 a and b feed only hashes and comparisons, here and later in buildFinalRequest. M3 e
        // is the signature checked below.
        byte[] m3Digest = Base64Helper.decode(m3Response.a);
        this.peerNonce = Base64Helper.decode(m3Response.b);
        byte[] m3Hash = Base64Helper.decode(m3Response.e);

        // M3 is accepted only if its signature equals the HMAC over the previous transcript,
        // M3 a and b. On a mismatch, nothing more is sent.
        byte[] m3Data = concat(this.transcript, m3Digest, peerNonce);
        byte[] expectedM3Hash = hmacSha256(hmacKey, m3Data);
        if (!Arrays.equals(expectedM3Hash, m3Hash)) {
            throw new GeneralSecurityException("sign not match.");
        }

        // m4
        byte[] m4Nonce = randomBytes(16);
        // pinHash is kept because buildFinalRequest rebuilds the same hash input with the nonce
        // revealed in M5.
        pinHash = hmacSha256(hmacKey, pin.getBytes(StandardCharsets.UTF_8));
        // m4Hash commits to the fresh nonce, the PIN hash and both public keys, while the nonce
        // itself travels only in encrypted form.
        byte[] m4Hash = hmacSha256(hmacKey, concat(m4Nonce, pinHash, peerPublicKey,
                localPublicKey));


        // The 16-byte nonce plus the 8-byte tag pads to 32 bytes of ciphertext. Adding the 16-byte
        // IV makes 48 bytes in M4 d.
        byte[] encrypted = aesEncrypt(hmacKey, aesKey, m4Nonce);

        // The outer HMAC chains M3 a, b and e to the server nonce and the new M4 values.
        byte[] m4DataHash = hmacSha256(hmacKey, concat(m3Digest, peerNonce, m3Hash,
                serverNonce, m4Hash, encrypted));
        // The new transcript holds M4 a, b, d and e in sending order, and M5 must sign over it.
        // Field c of M4 is left unset.
        this.transcript = concat(this.serverNonce, m4Hash, encrypted, m4DataHash);

        M4PostRegisterCaRequest m4Request = new M4PostRegisterCaRequest();
        m4Request.a = toNormalizedBase64(serverNonce);
        m4Request.b = toNormalizedBase64(m4Hash);
        m4Request.d = toNormalizedBase64(encrypted);
        m4Request.e = toNormalizedBase64(m4DataHash);

        Log.trace(m4Request);

        return m4Request;
    }

    /**
     * M6PostRegisterRequest作成.
     * @param m5Response M5PostRegisterCaResponse
     * @return M6PostRegisterRequest
     * @throws IOException 例外
     * @throws GeneralSecurityException 例外
     */
    private M6PostRegisterRequest buildFinalRequest(M5PostRegisterCaResponse m5Response)
            throws IOException, GeneralSecurityException {
        Log.trace(m5Response);

        byte[] certificate = Base64Helper.decode(m5Response.a);
        byte[] esAndCert = Base64Helper.decode(m5Response.d);
        byte[] m5DataHash = Base64Helper.decode(m5Response.e);
        // M5 e must equal the HMAC over the M4 transcript followed by M5 a and d. Otherwise the
        // method throws before any part of M5 is used.
        byte[] m5Hash = hmacSha256(hmacKey, concat(this.transcript, certificate, esAndCert));
        if (!Arrays.equals(m5Hash, m5DataHash)) {
            throw new GeneralSecurityException("sign not match.");
        }

        // The decrypted M5 d holds a 16-byte nonce followed by the device certificate as PEM text.
        byte[] esAndCertBody = aesDecrypt(hmacKey, aesKey, esAndCert);
        if (esAndCertBody == null) {
            throw new GeneralSecurityException("esAndCert is null.");
        }
        // A body shorter than 16 bytes makes the certificate slice below throw from copyOfRange.
        byte[] esNonce = Arrays.copyOfRange(esAndCertBody, 0, 16);
        byte[] encodedDeviceCertificate = Arrays.copyOfRange(esAndCertBody, 16, esAndCertBody.length);
        //end M5
        session.setCertificate(decodePem(encodedDeviceCertificate));

        //Compare hash
        byte[] eHash = hmacSha256(hmacKey, concat(esNonce, pinHash, peerPublicKey,
                localPublicKey));
        // b from M3 must equal the HMAC over the nonce revealed in M5, pinHash and both
        // public keys. This ties the earlier M3 value to M5.
        if (!Arrays.equals(peerNonce, eHash)) {
            throw new GeneralSecurityException("eHash not match.");
        }

        //m6
        byte[] encryptedClientKey = aesEncrypt(hmacKey, aesKey,
                concat(ClientKeyStore.getClientId(context).getBytes(StandardCharsets.UTF_8),
                        session.publicKeyPem));
        // The encrypted payload is the client id as UTF-8 followed directly by the session's
        // public key PEM bytes. This hash chains M5 a, d and e to the server nonce and that
        // payload, in the same pattern as M4.
        byte[] m6DataHash = hmacSha256(hmacKey, concat(certificate, esAndCert, m5DataHash,
                        serverNonce, encryptedClientKey));
        this.transcript = concat(this.serverNonce, esAndCert, m6DataHash);

        M6PostRegisterRequest m6Request = new M6PostRegisterRequest();
        m6Request.a = toNormalizedBase64(serverNonce);
        m6Request.d = toNormalizedBase64(encryptedClientKey);
        m6Request.e = toNormalizedBase64(m6DataHash);
        Log.trace(m6Request);

        return m6Request;
    }

    /**
     * 乱数生成
     * @param size サイズ
     * @return 乱数
     */
    private byte[] randomBytes(int size) {
        // A new SecureRandom is used per call. Every nonce in this class asks for 16 bytes.
        SecureRandom secureRandom = new SecureRandom();
        byte[] randomBytes = new byte[size];
        secureRandom.nextBytes(randomBytes);
        return randomBytes;
    }

    /**
     * HMAC_SHA256計算メソッド.
     * @param key シークレットキー
     * @param msg 入力データ
     * @return バイトデータ
     * @throws InvalidKeyException 例外
     * @throws NoSuchAlgorithmException 例外
     */
    private byte[] hmacSha256(byte[] key, byte[] msg) throws InvalidKeyException, NoSuchAlgorithmException {
        // Returns 32 bytes whatever the length of the message.
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(secretKeySpec);
        return mac.doFinal(msg);
    }

    /**
     * signedAESEncryptメソッド.
     * @param macKey HMACキー
     * @param encryptionKey AESキー
     * @param data 入力データ
     * @return 暗号化データ
     * @throws IOException 例外
     * @throws InvalidKeyException 例外
     * @throws NoSuchAlgorithmException 例外
     * @throws BadPaddingException 例外
     * @throws IllegalBlockSizeException 例外
     * @throws NoSuchPaddingException 例外
     */
    private byte[] aesEncrypt(byte[] macKey, byte[] encryptionKey, byte[] data) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The first 8 bytes of HMAC(data) are appended as a tag before encryption, so aesDecrypt
        // can check the plaintext after decrypting.
        byte[] msg = concat(data, Arrays.copyOfRange(hmacSha256(macKey, data), 0, 8));

        SecretKeySpec key = new SecretKeySpec(encryptionKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // It is initialised without an IV, so in encrypt mode the provider picks a random one,
        // which is read back below.
        cipher.init(Cipher.ENCRYPT_MODE, key);

        byte[] iv = cipher.getIV();
        // Output layout is the ciphertext followed by the 16-byte IV. aesDecrypt depends on this
        // layout when it splits from the end.
        return concat(cipher.doFinal(msg), iv);
    }

    private byte[] concat(byte[]... arrays) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Arrays are written back to back in argument order with no lengths or separators, so each
        // caller's argument order is part of the wire format. A null element throws.
        for (byte[] array : arrays) {
            bos.write(array);
        }
        return bos.toByteArray();
    }

    private byte[] decodePem(byte[] encodedBytes) {
        String pem = new String(encodedBytes, StandardCharsets.UTF_8);
        // Removes dash-delimited BEGIN and END markers together with their line breaks. The second
        // pass drops remaining CR and LF characters so the Base64 body becomes one string.
        pem = pem.replaceAll("(-+BEGIN[^-]*-+\\r?\\n?|-+END[^-]*-+\\r?\\n?)", "")
                .replaceAll("\\r?\\n?", "");
        return Base64Helper.decode(pem);
    }

    /**
     * signedAESDecrypt.
     * @param macKey HMACキー
     * @param encryptionKey AESキー
     * @param data 入力データ
     * @return 復号化データ
     * @throws InvalidKeyException 例外
     * @throws InvalidAlgorithmParameterException  例外
     * @throws NoSuchAlgorithmException 例外
     * @throws BadPaddingException 例外
     * @throws IllegalBlockSizeException 例外
     * @throws NoSuchPaddingException 例外
     */
    private byte[] aesDecrypt(byte[] macKey, byte[] encryptionKey, byte[] data) throws
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The last 16 bytes are the IV, matching the layout of aesEncrypt. Input shorter than 16
        // bytes throws from copyOfRange.
        byte[] iv = Arrays.copyOfRange(data, data.length - 16, data.length);
        byte[] enc = Arrays.copyOfRange(data, 0, data.length - iv.length);
        //decrypt
        SecretKeySpec key = new SecretKeySpec(encryptionKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        // doFinal also checks and strips the PKCS5 padding and throws BadPaddingException if the
        // padding is wrong.
        byte[] decrypt = cipher.doFinal(enc);

        //verify
        byte[] s0 = Arrays.copyOfRange(decrypt, decrypt.length - 8, decrypt.length);
        byte[] s1 = Arrays.copyOfRange(decrypt, 0, decrypt.length - s0.length);
        byte[] s2 = Arrays.copyOfRange(hmacSha256(macKey, s1), 0, 8);
        if (!Arrays.equals(s0, s2)) {
            throw new IllegalArgumentException();
        }
        // Returns the plaintext without its tag, and never returns null.
        return s1;
    }

    /**
     * 登録セッションのクリーンアップ処理
     */
    public void runCleanup() {
        // An ApiException is logged and swallowed, so callers such as apply's finally block see no
        // error from this step.
        try {
            PutRegisterCleanupResponse response = new PutRegisterCleanupCall(context, session)
                    .executeChecked();
            Log.info(TAG, response.toString());
        } catch (ApiException ex) {
            Log.error(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * M4以降を送信し、登録を完了する。
     * @param pin PIN
     * @param m7Callback コールバック
     */
    public void apply(String pin, ResultCallback<Void> m7Callback) {
        // This must follow a successful prepare on the same instance, because it reads
        // hashResponse, the derived keys and the transcript. The PIN passed here is hashed into
        // the protocol, while the field set by setDeviceName is the key store entry used when
        // saving the certificate.
        Log.trace(pin, m7Callback);

        try {
            // M5
            M4PostRegisterCaRequest tokensPostRequest = buildCaRequest(hashResponse, pin);
            M5PostRegisterCaResponse m5Response = new PostRegisterCaCall(context, session, tokensPostRequest)
                    .executeChecked();

            // M6
            M6PostRegisterRequest finalRequest = buildFinalRequest(m5Response);//M5
            //M7Responseチェックのみ
            M7PostRegisterResponse m7Response = new PostRegisterCall(context, session, finalRequest)
                    .executeChecked();

            //Applyに成功したら、証明書を保存
            ClientKeyStore.saveBytes(context, deviceName, session.certificate);

            Log.info(TAG, "Apply Success!" + tokensPostRequest + " & " + m5Response
                        + " & " + finalRequest + " & " + m7Response);
            // onSuccess fires only after M7 has arrived and the certificate has been stored under
            // deviceName. A failure at any earlier step leaves the key store untouched.
            m7Callback.onSuccess(null);

        } catch (ApiException ex) {
            // An ApiException that carries an M5 response at Error level is reported as a rejected
            // PIN through onError. Every other API failure is fatal.
            if ((ex.response instanceof M5PostRegisterCaResponse)
                        && (ApiException.ErrorLevel.Error).equals(ex.level)) {
                Log.info(TAG, "PIN Error!");
                m7Callback.onError(buildError(ex.response, ex.cause));
            } else {
                Log.error(TAG, "Apply Failed!", ex);
                m7Callback.onFatalError(buildFatalError(ex.response, ex.cause));
            }
        } catch (GeneralSecurityException | IOException ex) {
            // Local failures go here with no response attached, including a failed M3, M5 or eHash
            // comparison and key or cipher errors.
            Log.error(TAG, "Apply Failed!", ex);
            m7Callback.onFatalError(buildFatalError(null, ex));

        } finally {
            // Cleanup runs after success and after each caught failure alike.
            runCleanup();
        }
    }

    public void setDeviceName(String deviceName){ this.deviceName = deviceName;}

    public void setSession(ServerConfig session) { this.session = session; }

    /**
     * M2の送信までを行う
     * @param m1Callback コールバック
     */
    public void prepare(ResultCallback<Void> m1Callback) {
        Log.trace(m1Callback);

        // response and cause stay null unless a catch sets them. Success returns early, so
        // onFatalError is reached only on failure.
        ApiResponse response = null;
        Exception cause = null;
        try {
            PostRegisterPinCall m1Call = new PostRegisterPinCall(context, session);
            M1PostRegisterPinResponse m1Response = m1Call.executeChecked();

            // M2
            M2PostRegisterHashRequest m2Request = buildHashRequest(m1Response);//M1

            //M3をチェック
            PostRegisterHashCall m2Call = new PostRegisterHashCall(context, session, m2Request);
            // hashResponse is only stored here. Its signature is not checked until apply calls
            // buildCaRequest.
            hashResponse = m2Call.executeChecked();

            Log.info(TAG, "Prepare Success!" + m1Response + " & " + m2Request + " & " + hashResponse);
            m1Callback.onSuccess(null);
            return;
        } catch (ApiException ex) {
            Log.error(TAG, "Prepare Failed!", ex);
            response = ex.response;
            cause = ex.cause;
        } catch (GeneralSecurityException | IOException ex) {
            Log.error(TAG, "Prepare Failed!", ex);
            cause = ex;
        }
        m1Callback.onFatalError(buildFatalError(response, cause));
    }

    /**
     * initialized Flagで初期化する
     */
    public void updateInitializedFlag(ResultCallback<Void> callback){
        PutSystemConfigsInitializedFlagRequest request = new PutSystemConfigsInitializedFlagRequest();
        request.value = "initialized";
        PutSystemConfigsInitializedFlagCall call = new PutSystemConfigsInitializedFlagCall(context,
                session, request);

        try {
            PutSystemConfigsInitializedFlagResponse createResponse = call.executeChecked();
            Log.info(TAG, "updateInitializeFlag Success!" + createResponse);
            callback.onSuccess(null);

        } catch (ApiException ex) {
            Log.info(TAG, "Apply Failed!");
            // Only ApiException is caught, and it is reported through onError, never through
            // onFatalError.
            callback.onError(buildError(ex.response, ex.cause));
        }
    }
    static {
        String PRIME_16 = "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF";
        // Parsed once from hex when the class loads, and used with generator 2 for every key pair
        // and peer key.
        PRIME = new BigInteger(PRIME_16, 16);
        GENERATOR = new BigInteger("2");
    }
}
