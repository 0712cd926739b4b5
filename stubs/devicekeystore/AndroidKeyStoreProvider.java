// Stand-in for the device's AndroidKeyStore, which Robolectric does not have: a JCA provider named
// "AndroidKeyStore" that generates real RSA keys from a KeyGenParameterSpec and holds them in
// memory for the life of the provider. Its private keys never export (getFormat() is null), the
// certificate of each key carries its public key, and KeyFactory.getKeySpec(key, KeyInfo.class)
// reports the spec the key was made with. install() puts it in place as the platform does at
// process start. Only what AndroidKeystoreAccess calls works; the rest throws.
package devicekeystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    /**
     * Keys live only in this map while this provider instance exists; on a device, AndroidKeyStore
     * keeps them across app restarts.
     */
    private final Map<String, StoredKey> keys = new ConcurrentHashMap<>();

    /** Replaces any installed instance, so the key store starts empty. */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the device's AndroidKeyStore");
        putService(new StandInService("KeyStore", NAME, Store.class));
        putService(new StandInService("KeyPairGenerator", KeyProperties.KEY_ALGORITHM_RSA, Generator.class));
        putService(new StandInService("KeyFactory", KeyProperties.KEY_ALGORITHM_RSA, Factory.class));
        putService(new StandInService("Signature", "SHA256withRSA", Signer.class));
    }

    private final class StandInService extends Service {
        StandInService(String type, String algorithm, Class<?> implementation) {
            super(AndroidKeyStoreProvider.this, type, algorithm, implementation.getName(), null, null);
        }

        @Override public Object newInstance(Object parameter) {
            switch (getType()) {
                case "KeyStore": return new Store();
                case "KeyPairGenerator": return new Generator();
                case "KeyFactory": return new Factory();
                default: return new Signer();
            }
        }

        /** Signing is offered for this store's keys only; every other key goes to another provider. */
        @Override public boolean supportsParameter(Object parameter) { return parameter instanceof StoredKey; }
    }

    /** The handle to a stored private key: it names the algorithm and hides the key material. */
    private static final class StoredKey implements PrivateKey {
        final transient PrivateKey material;
        final transient KeyInfo info;
        final transient Certificate certificate;

        StoredKey(KeyPair pair, KeyInfo info) {
            this.material = pair.getPrivate(); this.info = info;
            this.certificate = new PublicKeyCertificate(pair.getPublic());
        }

        @Override public String getAlgorithm() { return KeyProperties.KEY_ALGORITHM_RSA; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) { super("X.509"); this.publicKey = publicKey; }

        @Override public PublicKey getPublicKey() { return publicKey; }
        /**
         * This certificate cannot be encoded or verified, unlike the self-signed X.509 certificate
         * AndroidKeyStore gives each generated key pair.
         */
        @Override public byte[] getEncoded() throws CertificateEncodingException {
            throw new CertificateEncodingException("The stand-in certificate has no encoding");
        }
        @Override public void verify(PublicKey key) throws SignatureException {
            throw new SignatureException("The stand-in certificate is not signed");
        }
        @Override public void verify(PublicKey key, String sigProvider) throws SignatureException { verify(key); }
        @Override public String toString() { return "Stand-in certificate for " + publicKey; }
    }

    private final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate engineGetCertificate(String alias) {
            StoredKey key = keys.get(alias);
            return key == null ? null : key.certificate;
        }
        /**
         * Certificate chains are not given here, while AndroidKeyStore returns the key's chain.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { throw unsupported(); }
        @Override public Date engineGetCreationDate(String alias) { throw unsupported(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw unsupported(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw unsupported(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw unsupported(); }
        /**
         * Deleting throws here; AndroidKeyStore deletes the entry under that alias.
         */
        @Override public void engineDeleteEntry(String alias) { throw unsupported(); }
        @Override public Enumeration<String> engineAliases() { throw unsupported(); }
        @Override public int engineSize() { throw unsupported(); }
        @Override public boolean engineIsKeyEntry(String alias) { throw unsupported(); }
        @Override public boolean engineIsCertificateEntry(String alias) { throw unsupported(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw unsupported(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw unsupported(); }
    }

    private final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
        }

        @Override public void initialize(int keySize, SecureRandom random) { throw unsupported(); }

        @Override public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA);
                rsa.initialize(spec.getAlgorithmParameterSpec() != null ? spec.getAlgorithmParameterSpec()
                        : new RSAKeyGenParameterSpec(spec.getKeySize(), RSAKeyGenParameterSpec.F4));
                KeyPair pair = rsa.generateKeyPair();
                // KeyInfo always reports a software key outside secure hardware, while on a device
                // with secure hardware AndroidKeyStore reports the hardware level.
                KeyInfo info = new KeyInfo(spec.getKeystoreAlias(), false, KeyProperties.ORIGIN_GENERATED,
                        ((RSAKey) pair.getPublic()).getModulus().bitLength(), spec.getKeyValidityStart(),
                        spec.getKeyValidityForOriginationEnd(), spec.getKeyValidityForConsumptionEnd(),
                        spec.getPurposes(), spec.getEncryptionPaddings(), spec.getSignaturePaddings(),
                        spec.getDigests(), spec.getBlockModes(), spec.isUserAuthenticationRequired(),
                        spec.getUserAuthenticationValidityDurationSeconds(), spec.getUserAuthenticationType(),
                        false, spec.isUserAuthenticationValidWhileOnBody(), spec.isUnlockedDeviceRequired(),
                        spec.isUserPresenceRequired(), spec.isInvalidatedByBiometricEnrollment(),
                        spec.isUserConfirmationRequired(), KeyProperties.SECURITY_LEVEL_SOFTWARE,
                        KeyProperties.UNRESTRICTED_USAGE_COUNT);
                StoredKey key = new StoredKey(pair, info);
                keys.put(spec.getKeystoreAlias(), key);
                return new KeyPair(pair.getPublic(), key);
            } catch (Exception exception) {
                throw new IllegalStateException("Key generation failed", exception);
            }
        }
    }

    private static final class Factory extends KeyFactorySpi {
        @Override protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            if (!(key instanceof StoredKey) || !keySpec.isAssignableFrom(KeyInfo.class))
                throw new InvalidKeySpecException("Only KeyInfo of this store's keys is available");
            return keySpec.cast(((StoredKey) key).info);
        }
        @Override protected PublicKey engineGeneratePublic(KeySpec keySpec) { throw unsupported(); }
        @Override protected PrivateKey engineGeneratePrivate(KeySpec keySpec) { throw unsupported(); }
        @Override protected Key engineTranslateKey(Key key) { throw unsupported(); }
    }

    /** Signs inside the store: the key material is handed to the platform's RSA signer only here. */
    private static final class Signer extends SignatureSpi {
        private Signature delegate;

        /**
         * Signing ignores the key's KeyInfo, so a key without the sign purpose, SHA-256 digest or
         * PKCS#1 padding still signs here; AndroidKeyStore refuses uses a key is not authorized
         * for.
         */
        @Override protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            if (!(privateKey instanceof StoredKey)) throw new InvalidKeyException("Not a key of this store");
            try { delegate = Signature.getInstance("SHA256withRSA"); }
            catch (Exception exception) { throw new InvalidKeyException(exception); }
            delegate.initSign(((StoredKey) privateKey).material);
        }
        @Override protected void engineUpdate(byte b) throws SignatureException { delegate.update(b); }
        @Override protected void engineUpdate(byte[] b, int off, int len) throws SignatureException { delegate.update(b, off, len); }
        @Override protected byte[] engineSign() throws SignatureException { return delegate.sign(); }
        @Override protected void engineInitVerify(PublicKey publicKey) { throw unsupported(); }
        @Override protected boolean engineVerify(byte[] sigBytes) { throw unsupported(); }
        @Override @Deprecated protected void engineSetParameter(String param, Object value) { throw unsupported(); }
        @Override @Deprecated protected Object engineGetParameter(String param) { throw unsupported(); }
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Not offered by the AndroidKeyStore stand-in");
    }
}
