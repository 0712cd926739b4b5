/*
 * Tests the DrasaFenInstallationKey plugin inside the activity, with the in-memory key provider
 * reinstalled before each test so that no key exists yet. Every answer is a JSON envelope of ok,
 * data and error; data() asserts success and returns the data object. The tests cover creating the
 * key only on request, reporting presence without key material, the fingerprint being the SHA-256
 * of the SPKI, signatures that verify, the message length limit, and rejecting a key made with
 * other properties.
 */
package org.drasafen.keystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import devicekeystore.AndroidKeyStoreProvider;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.drasafen.links.DrasaFenPaymentActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallationKeyTest {
    private DrasaFenInstallationKey plugin;

    @Before
    public void startGame() {
        // Reinstalling empties the provider, so no key from an earlier test remains under the
        // plugin's alias.
        AndroidKeyStoreProvider.install();
        plugin = (DrasaFenInstallationKey) Robolectric.buildActivity(DrasaFenPaymentActivity.class).setup().get()
                .getGodot().getPlugins().get("DrasaFenInstallationKey");
    }

    private static JSONObject data(String envelope) throws Exception {
        JSONObject result = new JSONObject(envelope);
        assertTrue(envelope, result.getBoolean("ok"));
        assertTrue(result.isNull("error"));
        return result.getJSONObject("data");
    }

    private static byte[] bytes(String base64) {
        return Base64.decode(base64, Base64.URL_SAFE);
    }

    @Test
    public void ensureKeyCreatesTheKeyOnceAndOnlyWhenAsked() throws Exception {
        // With create false, a missing key is an error with an empty data object.
        assertEquals("{\"ok\":false,\"data\":{},\"error\":{\"code\":\"key_missing\"}}", plugin.ensureKey(false));
        JSONObject created = data(plugin.ensureKey(true));
        assertTrue(created.getBoolean("created"));
        JSONObject again = data(plugin.ensureKey(true));
        assertFalse(again.getBoolean("created"));
        // The second call returns the same key and reports created false, so the key is made only
        // once.
        assertEquals(created.getString("public_key_spki"), again.getString("public_key_spki"));
    }

    @Test
    public void hasKeyAnswersWithoutKeyMaterial() throws Exception {
        assertFalse(data(plugin.hasKey()).getBoolean("exists"));
        plugin.ensureKey(true);
        JSONObject present = data(plugin.hasKey());
        assertTrue(present.getBoolean("exists"));
        assertFalse(present.has("public_key_spki") || present.has("fingerprint"));
    }

    @Test
    public void publicKeyAndFingerprintDescribeTheSameKey() throws Exception {
        plugin.ensureKey(true);
        JSONObject key = data(plugin.getPublicKey());
        // getPublicKey and getFingerprint return the same data object.
        assertEquals(key.toString(), data(plugin.getFingerprint()).toString());
        byte[] spki = bytes(key.getString("public_key_spki"));
        // 32 SHA-256 bytes are 43 base64 characters without the trailing '=' padding, which would
        // make 44.
        assertEquals(43, key.getString("fingerprint").length());
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(spki), bytes(key.getString("fingerprint")));
        // Parsing succeeds only for a valid X.509 RSA public key; otherwise it throws and the test
        // fails.
        KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki));
    }

    @Test
    public void signatureVerifiesWithThePublicKeyAndLongMessagesAreRefused() throws Exception {
        plugin.ensureKey(true);
        byte[] message = "payment 42".getBytes(StandardCharsets.UTF_8);
        JSONObject signed = data(plugin.signMessage(message));
        // A 2048-bit key gives a 256-byte signature, which is 342 base64 characters without
        // padding.
        assertEquals(342, signed.getString("signature").length());
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(bytes(signed.getString("public_key_spki"))));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(message);
        assertTrue(verifier.verify(bytes(signed.getString("signature"))));
        // One byte over MAX_MESSAGE_BYTES is refused with invalid_message.
        assertEquals("{\"ok\":false,\"data\":{},\"error\":{\"code\":\"invalid_message\"}}",
                plugin.signMessage(new byte[InstallationKeyService.MAX_MESSAGE_BYTES + 1]));
    }

    @Test
    public void aKeyMadeWithOtherPropertiesIsInvalid() throws Exception {
        // A key created straight through the provider under the plugin's alias, with properties
        // the plugin does not accept, must make both hasKey and signMessage answer key_invalid.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder(AndroidKeystoreAccess.ALIAS,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY).setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1).build());
        generator.generateKeyPair();
        assertEquals("{\"ok\":false,\"data\":{},\"error\":{\"code\":\"key_invalid\"}}", plugin.hasKey());
        assertEquals("{\"ok\":false,\"data\":{},\"error\":{\"code\":\"key_invalid\"}}", plugin.signMessage(new byte[0]));
    }
}
