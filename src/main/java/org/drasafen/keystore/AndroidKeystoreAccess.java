/*
 * Backs the installation-key service with one RSA signing key held in the Android Keystore under a
 * fixed alias. Every entry point opens the keystore through store(), which refuses until the
 * device user is unlocked. Every use of the key goes through read(), which rejects any entry that
 * differs from the exact parameters used at creation. Key creation runs under a file lock in the
 * no-backup directory so two processes cannot both generate the key. Errors become Failure codes,
 * and classify reads the cause chain to tell a lasting key fault from a passing keystore
 * condition.
 */
package org.drasafen.keystore;

import android.content.Context;
import android.os.UserManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;

final class AndroidKeystoreAccess implements InstallationKeyService.Access {
    static final String ALIAS = "org.drasafen.installation.rsa.v1";
    private final Context context;

    AndroidKeystoreAccess(Context context) { this.context = context.getApplicationContext(); }

    private KeyStore store() throws InstallationKeyService.Failure {
        try {
            UserManager users = context.getSystemService(UserManager.class);
            // The keystore is refused until the user has unlocked the device, and a missing
            // UserManager is treated the same as a locked one.
            if (users == null || !users.isUserUnlocked()) throw fail("keystore_unavailable");
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore;
        } catch (InstallationKeyService.Failure failure) { throw failure; }
        catch (Exception exception) { throw fail("keystore_unavailable"); }
    }

    @Override public boolean contains() throws InstallationKeyService.Failure {
        try { return store().containsAlias(ALIAS); }
        catch (InstallationKeyService.Failure failure) { throw failure; }
        catch (Exception exception) { throw fail("keystore_unavailable"); }
    }

    @Override public boolean createIfMissing() throws InstallationKeyService.Failure {
        try {
            // Opening the keystore once before any file work makes a locked or broken keystore
            // fail early, without creating the lock file.
            store();
            File directory = context.getNoBackupFilesDir();
            if (directory == null || !directory.isDirectory()) throw fail("keystore_unavailable");
            // A file lock serializes key creation across processes.
            try (RandomAccessFile lockFile = new RandomAccessFile(
                    new File(directory, "drasafen-keystore-create.lock"), "rw"); FileChannel channel = lockFile.getChannel();
                    FileLock lock = channel.tryLock()) {
                // tryLock returns null when another process holds the lock, and this call then
                // gives up with keystore_unavailable instead of waiting.
                if (lock == null) throw fail("keystore_unavailable");
                // The alias is checked again only after the lock is held, because another process
                // may have finished creating the key after the caller's earlier check.
                KeyStore keyStore = store();
                if (keyStore.containsAlias(ALIAS)) {
                    // An existing key is still validated, so a mismatched entry surfaces as
                    // key_invalid rather than being reported as already present.
                    read(keyStore);
                    return false;
                }
                try {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance(
                            KeyProperties.KEY_ALGORITHM_RSA,
                            "AndroidKeyStore");
                    // These parameters match exactly what read() later demands: 2048 bits,
                    // exponent F4 (65537), SHA-256 only, PKCS#1 v1.5 padding only, sign purpose
                    // only, and no user authentication.
                    generator.initialize(new KeyGenParameterSpec.Builder(ALIAS,
                            KeyProperties.PURPOSE_SIGN)
                            .setKeySize(2048)
                            .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048,
                                    RSAKeyGenParameterSpec.F4))
                            .setDigests(KeyProperties.DIGEST_SHA256)
                            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                            .setUserAuthenticationRequired(false)
                            .setInvalidatedByBiometricEnrollment(false).build());
                    generator.generateKeyPair();
                    // The new key is read back from a fresh keystore instance, so a key that came
                    // out with other properties fails at once with read()'s own code rather than
                    // key_creation_failed.
                    read(store());
                    return true;
                } catch (InstallationKeyService.Failure failure) { throw failure; }
                catch (Exception exception) { throw fail("key_creation_failed"); }
            }
        } catch (InstallationKeyService.Failure failure) { throw failure; }
        catch (Exception exception) { throw fail("keystore_unavailable"); }
    }

    private PrivateKey read(KeyStore keyStore) throws InstallationKeyService.Failure {
        try {
            if (!keyStore.containsAlias(ALIAS)) throw fail("key_missing");
            Key key = keyStore.getKey(ALIAS, null);
            // The key must be a private RSA key that reports no encoding format, as keys whose
            // material stays inside the keystore do.
            if (!(key instanceof PrivateKey) || !KeyProperties.KEY_ALGORITHM_RSA.equals(key.getAlgorithm())
                    || key.getFormat() != null) throw fail("key_invalid");
            PrivateKey privateKey = (PrivateKey) key;
            KeyInfo info = KeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
                    .getKeySpec(privateKey, KeyInfo.class);
            // Purposes are compared for exact equality, so a key that also allows verifying or
            // encrypting is refused. The digest and padding lists must each hold exactly one
            // entry.
            if (info.getKeySize() != 2048
                    || info.getOrigin() != KeyProperties.ORIGIN_GENERATED
                    || !ALIAS.equals(info.getKeystoreAlias())
                    || info.isUserAuthenticationRequired()
                    || info.getPurposes() != KeyProperties.PURPOSE_SIGN
                    || info.getDigests().length != 1
                    || !KeyProperties.DIGEST_SHA256.equals(info.getDigests()[0])
                    || info.getSignaturePaddings().length != 1
                    || !KeyProperties.SIGNATURE_PADDING_RSA_PKCS1.equals(
                    info.getSignaturePaddings()[0])) throw fail("key_invalid");
            Certificate certificate = keyStore.getCertificate(ALIAS);
            // The public half comes from the certificate stored with the key and must itself be
            // 2048-bit RSA with exponent 65537.
            if (certificate == null || !(certificate.getPublicKey() instanceof RSAPublicKey)) throw fail("key_invalid");
            RSAPublicKey publicKey = (RSAPublicKey) certificate.getPublicKey();
            if (publicKey.getModulus().bitLength() != 2048
                    || !publicKey.getPublicExponent().equals(RSAKeyGenParameterSpec.F4)) throw fail("key_invalid");
            return privateKey;
        } catch (InstallationKeyService.Failure failure) { throw failure; }
        catch (Exception exception) { throw classify(exception, "key_invalid"); }
    }

    @Override public byte[] publicSpki() throws InstallationKeyService.Failure {
        // read() runs first, so only a key that passed every check is exported. getEncoded gives
        // the X.509 SubjectPublicKeyInfo form that the service parses again.
        try { KeyStore keyStore = store(); read(keyStore); return keyStore.getCertificate(ALIAS).getPublicKey().getEncoded(); }
        catch (InstallationKeyService.Failure failure) { throw failure; }
        catch (Exception exception) { throw classify(exception, "keystore_unavailable"); }
    }

    @Override public byte[] sign(byte[] message) throws InstallationKeyService.Failure {
        // Failures from opening the keystore or reading the key leave with their own codes. Only
        // errors in the signing steps are classified, with sign_failed as the fallback.
        PrivateKey key = read(store());
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key); signature.update(message); return signature.sign();
        } catch (Exception exception) { throw classify(exception, "sign_failed"); }
    }

    /**
     * Walks at most eight links of the cause chain. A permanently invalidated or unrecoverable key
     * anywhere in the chain returns key_invalid at once. Otherwise any authentication, provider or
     * keystore exception gives keystore_unavailable, and only a chain with none of these gets the
     * fallback. For example, a ProviderException wrapping KeyPermanentlyInvalidatedException gives
     * key_invalid, while a bare ProviderException gives keystore_unavailable.
     */
    private static InstallationKeyService.Failure classify(Exception exception, String fallback) {
        Throwable cause = exception;
        boolean transientState = false;
        for (int depth = 0; cause != null && depth < 8; depth += 1, cause = cause.getCause()) {
            if (cause instanceof KeyPermanentlyInvalidatedException
                    || cause instanceof UnrecoverableKeyException) return fail("key_invalid");
            transientState |= cause instanceof UserNotAuthenticatedException
                    || cause instanceof ProviderException || cause instanceof KeyStoreException;
        }
        return fail(transientState ? "keystore_unavailable" : fallback);
    }

    private static InstallationKeyService.Failure fail(String code) {
        return new InstallationKeyService.Failure(code);
    }
}
