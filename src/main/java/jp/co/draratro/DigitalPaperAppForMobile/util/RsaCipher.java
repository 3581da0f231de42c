/*
 * Encrypts and decrypts byte arrays and strings with an RSA key pair kept in the Android Keystore
 * under a fixed alias. A single instance, created when the class is first used, loads the keystore
 * and generates the key pair if the alias is missing. encrypt splits input into 128-byte chunks,
 * encrypts each with the public key, Base64-encodes each ciphertext, joins them with "@" and
 * Base64-encodes the whole. decrypt reverses these steps with the private key. Both methods are
 * synchronized because they share one Cipher.
 */
package jp.co.draratro.DigitalPaperAppForMobile.util;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class RsaCipher {

    /**
     * Created during class initialization, so an exception thrown in the constructor surfaces as
     * ExceptionInInitializerError on first use of the class.
     */
    private static final RsaCipher instance = new RsaCipher();
    private final KeyStore keyStore;
    private final Cipher cipher;
    private final Charset charset = StandardCharsets.UTF_8;

    private RsaCipher() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore must be loaded with a null parameter before entries can be
            // looked up.
            keyStore.load(null);
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            if (!keyStore.containsAlias("jp.co.draratro.DigitalPaperAppForMobile")) {
                generateKey();
            }
        }
        catch (IOException | GeneralSecurityException e) {
            // Checked keystore and cipher errors are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    public static RsaCipher getInstance() {
        return instance;
    }

    /**
     * The generated pair is restricted to encryption and decryption with ECB mode and PKCS#1
     * padding, matching the transformation requested in the constructor.
     */
    private void generateKey()  throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                "jp.co.draratro.DigitalPaperAppForMobile",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
        builder.setBlockModes(KeyProperties.BLOCK_MODE_ECB);
        builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1);
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA,
                "AndroidKeyStore");
        generator.initialize(builder.build(), new SecureRandom());
        generator.generateKeyPair();
    }

    /**
     * Encrypts the byte array with RSA and encodes it as Base64.
     *
     * @param input Byte array to be encrypted
     * @return encrypted Base64 string
     */
    public synchronized String encrypt(byte[] input)
            throws InvalidKeyException, KeyStoreException, BadPaddingException, IllegalBlockSizeException {
        PublicKey publicKey = keyStore.getCertificate("jp.co.draratro.DigitalPaperAppForMobile").getPublicKey();

        // The Cipher must be re-initialized on each call because decrypt puts the same object into
        // decrypt mode.
        cipher.init(Cipher.ENCRYPT_MODE, publicKey, new SecureRandom());

        List<String> encryptBlockList = new ArrayList<>();
        // Each chunk is encrypted separately; for example, 300 bytes give chunks of 128, 128 and
        // 44 bytes and so three ciphertexts. Empty input gives no chunks, so the joined string is
        // empty.
        for (byte[] block : splitChunks(input, 128)) {
            encryptBlockList.add(android.util.Base64.encodeToString(cipher.doFinal(block), android.util.Base64.NO_WRAP));
        }

        // "@" never appears in Base64 output, so it separates the blocks unambiguously.
        String encryptBlocks = TextUtils.join("@", encryptBlockList);

        // The outer Base64 turns the whole "@"-joined list into one Base64 string.
        return android.util.Base64.encodeToString(encryptBlocks.getBytes(charset), android.util.Base64.NO_WRAP);
    }

    /**
     * Splits a copy of the input into chunks of at most {@code maxBytes} bytes.
     */
    public List<byte[]> splitChunks(byte[] input, int maxBytes){
        // Reading from a copy leaves the caller's array untouched.
        byte[] data = input.clone();

        List<byte[]> list = new ArrayList<>();

        try (ByteArrayInputStream bais = new ByteArrayInputStream(data)) {
            byte[] buf = new byte[maxBytes];
            while (true) {
                int length = bais.read(buf);
                // read returns -1 once the data is exhausted, which ends the loop.
                if (length <= 0) {
                    break;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(buf, 0, length);
                list.add(baos.toByteArray());
                baos.close();
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    /**
     * Decrypts Base64 strings with RSA.
     *
     * @param input Base64 string to be decrypted
     * @return Decrypted byte array
     */
    public synchronized byte[] decrypt(String input)
            throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException {
        // The private key is fetched from the keystore by the same alias, with no password.
        PrivateKey key = (PrivateKey) keyStore.getKey("jp.co.draratro.DigitalPaperAppForMobile", null);

        // Removes the outer Base64 first to recover the "@"-joined list of per-block Base64
        // ciphertexts.
        final String encrypted = new String(android.util.Base64.decode(input.getBytes(charset), android.util.Base64.NO_WRAP), charset);
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        cipher.init(Cipher.DECRYPT_MODE, key, new SecureRandom());
        for (String block : TextUtils.split(encrypted, "@")) {
            byte[] bytes = android.util.Base64.decode(block, android.util.Base64.NO_WRAP);
            // Decrypted chunks are appended in order, which rebuilds the original bytes.
            output.write(cipher.doFinal(bytes));
        }
        return output.toByteArray();
    }

    /**
     * Encrypts the string with RSA and encodes it as Base64.
     *
     * @param input The string to be encrypted
     * @return The encrypted Base64 string
     */
    public String encryptString(String input)
            throws InvalidKeyException, KeyStoreException, BadPaddingException, IllegalBlockSizeException {
        // Uses UTF-8 here and in decryptString, so a string survives the round trip.
        return encrypt(input.getBytes(charset));
    }

    /**
     * Decrypts Base64 strings with RSA.
     *
     * @param input Base64 string to be decrypted
     * @return Decrypted string
     */
    public String decryptString(String input)
            throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException {
        return new String(decrypt(input), charset);
    }
}
