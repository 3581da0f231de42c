/*
 * Keeps the client's identity in one preferences file. The client id and RSA private key are
 * stored under names starting with "common_key_", and certificates are stored under any other key.
 * The id and key getters create and save a value on first use. getRegisteredKeys finds
 * certificates by excluding that prefix.
 */
package jp.co.draratro.DigitalPaperAppForMobile.core.common;

import android.content.Context;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import jp.co.draratro.DigitalPaperAppForMobile.util.Log;
import jp.co.draratro.DigitalPaperAppForMobile.util.SecurePrefs;

public class ClientKeyStore {

    public static String getClientId(Context ctx) {
        String clientId = getPreferences(ctx).getSecureString("common_key_client_id", null);
        if (clientId == null) {
            clientId = createClientId(ctx);
        }

        Log.trace(clientId);

        return clientId;
    }

    public static void saveBytes(Context ctx, String key, byte[] cert) {
        // Saves a copy, so later changes to the caller's array do not alter what is stored. cert
        // must not be null.
        byte[] body = Arrays.copyOf(cert, cert.length);

        getPreferences(ctx).putBytes(key, body);
    }

    public static byte[] loadBytes(Context ctx, String key) {
        return getPreferences(ctx).getBytes(key, null);
    }

    public static void removeKey(Context ctx, String key) {
        getPreferences(ctx).remove(key);
    }

    /**
     * Synchronized on the class, so two threads cannot run the generate-and-save branch at the
     * same time.
     */
    public static synchronized byte[] getPrivateKey(Context ctx) throws NoSuchAlgorithmException {
        byte[] key = getPreferences(ctx).getBytes("common_key_private_key", null);
        if (key == null) {
            key = generatePrivateKey(ctx);
        }

        return key;
    }

    public static List<String> getRegisteredKeys(Context ctx) {
        List<String> keys = new ArrayList<>();
        SecurePrefs pref = ClientKeyStore.getPreferences(ctx);
        for (String key : pref.getKeys()) {
            // For example, "common_key_client_id" and "common_key_private_key" are skipped, and
            // every other key is counted as a registered certificate.
            if (!key.startsWith("common_key_")) {
                keys.add(key);
            }
        }

        return keys;
    }

    public static boolean hasRegisteredKeys(Context ctx) {
        List<String> keys = getRegisteredKeys(ctx);

        return keys.size() > 0;
    }

    // private methods
    private static SecurePrefs getPreferences(Context ctx) {
        // A new wrapper is made on each call, but every call opens the same file,
        // "digital_paper_core_pref".
        return new SecurePrefs(ctx, "digital_paper_core_pref", Context.MODE_PRIVATE);
    }

    private static String createClientId(Context ctx) {
        String clientId = UUID.randomUUID().toString();
        getPreferences(ctx).putSecureString("common_key_client_id", clientId);

        return clientId;
    }

    private static byte[] generatePrivateKey(Context ctx) throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();

        // getEncoded returns the PKCS#8 form that AuthHandler decodes with PKCS8EncodedKeySpec;
        // only the private half is saved.
        byte[] privateKey = keyPair.getPrivate().getEncoded();
        SecurePrefs pref = getPreferences(ctx);
        pref.putBytes("common_key_private_key", privateKey);

        return privateKey;
    }
}
