/*
 * Helpers for RSA keys and SHA256withRSA signatures. Checked security exceptions are rethrown
 * unchanged through sneakyThrow, so callers need no throws clauses or catch blocks.
 */
package util;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

public abstract class Rsa {

    public static KeyFactory rsaKeyFactory() throws NoSuchAlgorithmException {
        return KeyFactory.getInstance("RSA");
    }

    public static Signature newSha256RsaSignature() {
        try {
            return Signature.getInstance("SHA256withRSA");
        } catch (NoSuchAlgorithmException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * initSign resets the Signature on each call, so one instance can sign again and again, but
     * never from two threads at once, because it holds state from initSign through update to sign.
     */
    public static byte[] sign (Signature signature, PrivateKey privateKey, byte[] data) {
        try {
            signature.initSign(privateKey);
            signature.update(data);
            return signature.sign();
        } catch (final SignatureException e) {
            throw sneakyThrow(e);
        } catch (final InvalidKeyException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original exception object is thrown as it is.
        throw (T) thrown;
    }
}
