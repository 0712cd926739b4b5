/*
 * Tests InstallationKeyService's own checks against a fake Access: the public key must be a
 * 2048-bit RSA SPKI, a signature must verify against that key before it is returned, and backend
 * failures turn into error codes.
 */
package org.drasafen.keystore;

import static org.junit.Assert.assertEquals;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.function.UnaryOperator;

import org.junit.Test;

public class InstallationKeyServiceTest {
    /**
     * Unlike a Supplier, this lets the fake's publicSpki throw the checked Failure.
     */
    private interface Spki {
        byte[] get() throws InstallationKeyService.Failure;
    }

    private static InstallationKeyService service(Spki spki, UnaryOperator<byte[]> signer) {
        // The fake always reports an existing key and never creates one, so each test varies only
        // the SPKI and the signer.
        return new InstallationKeyService(new InstallationKeyService.Access() {
            @Override public boolean contains() { return true; }
            @Override public boolean createIfMissing() { return false; }
            @Override public byte[] publicSpki() throws InstallationKeyService.Failure { return spki.get(); }
            @Override public byte[] sign(byte[] message) { return signer.apply(message); }
        });
    }

    private static KeyPair pair(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits);
        return generator.generateKeyPair();
    }

    private static byte[] sign(KeyPair pair, byte[] message) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(pair.getPrivate());
            signature.update(message);
            return signature.sign();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    @Test
    public void anSpkiThatIsNotA2048BitRsaKeyIsInvalid() throws Exception {
        // A 1024-bit RSA key, three bytes that are no key, and null all give key_invalid.
        for (byte[] spki : new byte[][] {pair(1024).getPublic().getEncoded(), {1, 2, 3}, null})
            assertEquals("key_invalid", service(() -> spki, message -> null).ensureKey(false).code);
    }

    @Test
    public void aSignatureThatDoesNotVerifyIsNotHandedOut() throws Exception {
        KeyPair key = pair(2048), other = pair(2048);
        byte[] spki = key.getPublic().getEncoded();
        // A signature made by a different 2048-bit key does not verify against the SPKI, so it is
        // refused.
        assertEquals("sign_failed", service(() -> spki, message -> sign(other, message)).signMessage(new byte[1]).code);
        // 255 zero bytes, one short of a 2048-bit signature's 256, and a signer that throws also
        // give sign_failed.
        assertEquals("sign_failed", service(() -> spki, message -> new byte[255]).signMessage(new byte[1]).code);
        assertEquals("sign_failed", service(() -> spki, message -> {
            throw new IllegalStateException();
        }).signMessage(new byte[1]).code);
    }

    @Test
    public void backendFailuresKeepTheirCodeAndCrashesMeanKeystoreUnavailable() {
        assertEquals("key_missing", service(() -> {
            throw new InstallationKeyService.Failure("key_missing");
        }, message -> null).getFingerprint().code);
        // A Failure keeps its own code, while any runtime exception from the backend becomes
        // keystore_unavailable.
        assertEquals("keystore_unavailable", service(() -> {
            throw new IllegalStateException();
        }, message -> null).hasKey().code);
    }
}
