// Stand-in for Android's "AndroidKeyStore" security provider (the device's hardware-backed key store),
// which Robolectric does not have. Offers KeyStore "AndroidKeyStore" and KeyGenerator "AES"; keys are
// plain 256-bit AES SecretKeySpec objects kept in memory for the life of the process.
// Registered through stubs/keystore.security (-Djava.security.properties=...), loaded by the system class loader.
package stub.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Maps KeyStore "AndroidKeyStore" and KeyGenerator "AES" to the nested classes, which share the
 * static KEYS map, so a key that AesKeyGenerator makes under an alias is what KeyStoreImpl
 * returns, lists and deletes for that alias until it is removed.
 */
public final class AndroidKeyStoreProvider extends Provider {
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android key store");
        put("KeyStore.AndroidKeyStore", KeyStoreImpl.class.getName());
        put("KeyGenerator.AES", AesKeyGenerator.class.getName());
    }

    /** The key store: lists, hands out and deletes the keys made by {@link AesKeyGenerator}. */
    public static final class KeyStoreImpl extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] password) { }
        @Override public void engineStore(OutputStream out, char[] password) { throw new UnsupportedOperationException(); }
        @Override public Key engineGetKey(String alias, char[] password) { return alias == null ? null : KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            if (!(key instanceof SecretKey)) throw new UnsupportedOperationException("only secret keys");
            KEYS.put(alias, (SecretKey) key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { if (alias != null) KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return alias != null && KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return engineContainsAlias(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    }

    /**
     * AES key generator. Takes the alias from the KeyGenParameterSpec by reflection
     * (the spec's class comes from Robolectric's sandbox class loader, not ours).
     */
    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;
        private SecureRandom random;

        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            if (params == null) throw new IllegalArgumentException("KeyGenParameterSpec required");
            try {
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("not a KeyGenParameterSpec: " + params.getClass().getName(), e);
            }
            if (alias == null || alias.isEmpty()) throw new IllegalArgumentException("empty key alias");
            try {
                int size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
                // Unlike the Android key store, which rejects other AES sizes, any other or unset
                // size silently leaves 256 bits; the spec's purposes, block modes and paddings are
                // never read, so nothing limits how the key is used.
                if (size == 128 || size == 192 || size == 256) bits = size;
            } catch (ReflectiveOperationException | ClassCastException e) {
                // keep 256
            }
            this.random = random;
        }

        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("not initialized");
            byte[] raw = new byte[bits / 8];
            (random != null ? random : new SecureRandom()).nextBytes(raw);
            // This key carries its raw bytes, so getEncoded gives them out, unlike Android key
            // store keys, whose material stays in the store.
            SecretKey key = new SecretKeySpec(raw, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }
}
