/*
 * Runs installation-key queries, creation and signing on top of a swappable Access backend and
 * packs each outcome into an immutable Result. Each public operation takes one process-wide lock,
 * so a check and the backend calls that follow it are not interleaved across threads. Each
 * exported public key is parsed and checked as 2048-bit RSA with exponent 65537 before use, and
 * signatures are verified against that key before they are returned. Failures travel internally as
 * Failure exceptions and leave as Result objects carrying a code rather than as thrown exceptions.
 */
package org.drasafen.keystore;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

/** Installation-key operations over an {@link Access} backend, serialized by a shared lock. */
public final class InstallationKeyService {
    public static final int MAX_MESSAGE_BYTES = 8192;
    /**
     * The lock is static, so every service instance in the process shares it.
     */
    private static final Object LOCK = new Object();

    public static final class Result {
        public final boolean ok;
        public final String code;
        public final boolean exists;
        public final boolean created;
        private final byte[] spki;
        private final byte[] fingerprint;
        private final byte[] signature;

        /**
         * Arrays are copied on the way in and again in each getter, so neither the creator nor a
         * reader can change the stored bytes.
         */
        private Result(boolean ok, String code, boolean exists, boolean created,
                       byte[] spki, byte[] fingerprint, byte[] signature) {
            this.ok = ok; this.code = code; this.exists = exists; this.created = created;
            this.spki = copy(spki); this.fingerprint = copy(fingerprint);
            this.signature = copy(signature);
        }

        public byte[] publicSpki() { return copy(spki); }
        public byte[] fingerprint() { return copy(fingerprint); }
        public byte[] signature() { return copy(signature); }
        private static byte[] copy(byte[] value) { return value == null ? null : value.clone(); }
    }

    interface Access {
        boolean contains() throws Failure;
        boolean createIfMissing() throws Failure;
        byte[] publicSpki() throws Failure;
        byte[] sign(byte[] message) throws Failure;
    }

    static final class Failure extends Exception {
        final String code;
        Failure(String code) { super(code); this.code = code; }
    }

    private final Access access;

    InstallationKeyService(Access access) { this.access = access; }

    static Result failure(String code) { return new Result(false, code, false, false, null, null, null); }

    private static RSAPublicKey validate(byte[] encoded) throws Failure {
        try {
            // The 1024-byte cap rejects oversized input before parsing. A 2048-bit RSA key with
            // exponent 65537 encodes to 294 bytes.
            if (encoded == null || encoded.length == 0 || encoded.length > 1024) throw new Failure("key_invalid");
            X509EncodedKeySpec spec = new X509EncodedKeySpec(encoded);
            RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
            if (key.getModulus().bitLength() != 2048
                    || !key.getPublicExponent().equals(RSAKeyGenParameterSpec.F4)) throw new Failure("key_invalid");
            return key;
        } catch (Failure failure) { throw failure; }
        catch (Exception exception) { throw new Failure("key_invalid"); }
    }

    private byte[] existing() throws Failure {
        // Checking presence first reports key_missing instead of whatever the backend would give
        // for an absent key.
        if (!access.contains()) throw new Failure("key_missing");
        byte[] encoded = access.publicSpki();
        validate(encoded);
        return encoded;
    }

    private static Result present(byte[] encoded, boolean created, byte[] signature) throws Failure {
        try {
            // The fingerprint is the SHA-256 of the encoded public key, 32 bytes long. Success
            // always carries an empty code.
            return new Result(true, "", true, created, encoded,
                    MessageDigest.getInstance("SHA-256").digest(encoded), signature);
        } catch (Exception exception) { throw new Failure("keystore_unavailable"); }
    }

    public Result hasKey() {
        synchronized (LOCK) {
            try {
                // A missing key is a successful answer with exists false. Only a present key is
                // validated, and no key bytes are returned.
                if (!access.contains()) return new Result(true, "", false, false, null, null, null);
                existing();
                return new Result(true, "", true, false, null, null, null);
            } catch (Failure failure) { return failure(failure.code); }
            catch (RuntimeException exception) { return failure("keystore_unavailable"); }
        }
    }

    public Result ensureKey(boolean requested) {
        synchronized (LOCK) {
            try {
                boolean created = false;
                if (!access.contains()) {
                    if (!requested) return failure("key_missing");
                    // created is true only when this call generated the key. If another process
                    // made it first, createIfMissing reports false.
                    created = access.createIfMissing();
                }
                return present(existing(), created, null);
            } catch (Failure failure) { return failure(failure.code); }
            catch (RuntimeException exception) { return failure("keystore_unavailable"); }
        }
    }

    /**
     * Both read-only getters return the full present() result, public key and fingerprint
     * together, and neither creates a key.
     */
    public Result getPublicKey() { return ensureKey(false); }
    public Result getFingerprint() { return ensureKey(false); }

    public Result signMessage(byte[] input) {
        // The message is checked before the lock is taken, and an empty message is accepted.
        if (input == null || input.length > MAX_MESSAGE_BYTES) return failure("invalid_message");
        synchronized (LOCK) {
            try {
                // The input is copied once for verification and again for the backend, so neither
                // the caller nor the backend can change the bytes that get verified.
                byte[] message = input.clone();
                byte[] encoded = existing();
                RSAPublicKey publicKey = validate(encoded);
                byte[] signature = access.sign(message.clone());
                // A 2048-bit RSA signature is 256 bytes, so any other length is refused before
                // verification.
                if (signature == null || signature.length != 256) return failure("sign_failed");
                // Verify the produced signature against the exported public key before returning it.
                Signature verifier = Signature.getInstance("SHA256withRSA");
                verifier.initVerify(publicKey); verifier.update(message);
                if (!verifier.verify(signature)) return failure("sign_failed");
                return present(encoded, false, signature);
            } catch (Failure failure) { return failure(failure.code); }
            catch (Exception exception) { return failure("sign_failed"); }
        }
    }
}
