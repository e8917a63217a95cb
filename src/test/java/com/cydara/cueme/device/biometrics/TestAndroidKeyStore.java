/*
 * Registers a provider named AndroidKeyStore whose three services share the static KEYS map.
 * Generator puts each new key there under the alias from its KeyGenParameterSpec; Store reads,
 * lists and deletes from the map; Pkcs7 forwards to a SunJCE AES/CBC/PKCS5Padding cipher. install
 * clears the map and replaces any provider of that name, so each test starts with no keys, while
 * uninstall removes the provider but leaves the map until the next install. A key therefore
 * outlives the KeyStore and KeyGenerator objects that touched it. Generator must be initialised
 * with a KeyGenParameterSpec before generateKey, and a Pkcs7 cipher must be initialised before any
 * update, doFinal or getIV call.
 */
package com.cydara.cueme.device.biometrics;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * The JVM has no AndroidKeyStore: a provider of that name for tests, with an in-memory key store,
 * an AES key generator taking KeyGenParameterSpec (the key goes into the store under its alias)
 * and "AES/CBC/PKCS7Padding" (PKCS#5 and #7 padding are the same for AES blocks).
 */
public final class TestAndroidKeyStore extends Provider {

    /**
     * ConcurrentHashMap rejects null keys, so a key generated with no alias set fails in put
     * instead of being stored.
     */
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public static void install() {
        // Clearing first keeps keys saved by an earlier test from showing up as existing secrets.
        KEYS.clear();
        // Security.addProvider does nothing when a provider of the same name is already installed,
        // so any old one is removed first.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new TestAndroidKeyStore());
    }

    /** Other tests run with the JVM's providers, as before. */
    public static void uninstall() {
        Security.removeProvider("AndroidKeyStore");
    }

    private TestAndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "test AndroidKeyStore");
        // Each entry maps a service type and algorithm to a class name, which the JCA instantiates
        // through a public no-argument constructor; this is why the nested classes are public and
        // static.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
        // The whole transformation is registered as the algorithm, so only a request for exactly
        // AES/CBC/PKCS7Padding reaches Pkcs7.
        put("Cipher.AES/CBC/PKCS7Padding", Pkcs7.class.getName());
    }

    /**
     * Holds secret keys only. Passwords are ignored, certificate queries answer null or false, and
     * load and store do nothing, so KeyStore.load(null) succeeds and the entries are whatever KEYS
     * holds.
     */
    public static final class Store extends KeyStoreSpi {
        public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            SecretKey key = KEYS.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }
        public Certificate[] engineGetCertificateChain(String alias) { return null; }
        public Certificate engineGetCertificate(String alias) { return null; }
        public Date engineGetCreationDate(String alias) { return null; }
        /**
         * The key is cast to SecretKey, so storing any other kind of key throws
         * ClassCastException.
         */
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, (SecretKey) key); }
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        public int engineSize() { return KEYS.size(); }
        public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        public boolean engineIsCertificateEntry(String alias) { return false; }
        public String engineGetCertificateAlias(Certificate cert) { return null; }
        public void engineStore(OutputStream stream, char[] password) {}
        public void engineLoad(InputStream stream, char[] password) {}
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        protected void engineInit(SecureRandom random) {}
        protected void engineInit(int keysize, SecureRandom random) {}
        /**
         * Only this overload records the alias; the other two init overloads leave it null.
         */
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }
        protected SecretKey engineGenerateKey() {
            try {
                // The key material comes from the JDK's SunJCE AES generator at its default size
                // and is stored before being returned. Any failure, including a null alias, comes
                // out as IllegalStateException.
                SecretKey key = KeyGenerator.getInstance("AES", "SunJCE").generateKey();
                KEYS.put(alias, key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Pkcs7 extends CipherSpi {
        private Cipher cipher;
        /**
         * The wrapped cipher is created on the first init. engineGetIV, engineGetParameters,
         * update and doFinal use the field directly, so each of them needs an earlier init.
         */
        private Cipher cipher() throws Exception {
            if (cipher == null) {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
            }
            return cipher;
        }
        /**
         * The mode and padding are fixed by the wrapped cipher, so requests to change them are
         * ignored.
         */
        protected void engineSetMode(String mode) {}
        protected void engineSetPadding(String padding) {}
        protected int engineGetBlockSize() { return 16; }
        /**
         * PKCS#5 padding adds 1 to 16 bytes, so input plus one block bounds the output; 32 bytes
         * in gives at most 48 out.
         */
        protected int engineGetOutputSize(int len) { return len + 16; }
        protected byte[] engineGetIV() { return cipher.getIV(); }
        protected AlgorithmParameters engineGetParameters() { return cipher.getParameters(); }
        /**
         * Checked exceptions from the wrapped cipher, such as one for an invalid key, surface as
         * IllegalStateException.
         */
        protected void engineInit(int mode, Key key, SecureRandom random) {
            try { cipher().init(mode, key, random); } catch (Exception e) { throw new IllegalStateException(e); }
        }
        protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random) {
            try { cipher().init(mode, key, params, random); } catch (Exception e) { throw new IllegalStateException(e); }
        }
        protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random) {
            try { cipher().init(mode, key, params, random); } catch (Exception e) { throw new IllegalStateException(e); }
        }
        protected byte[] engineUpdate(byte[] in, int off, int len) { return cipher.update(in, off, len); }
        protected int engineUpdate(byte[] in, int off, int len, byte[] out, int outOff) {
            try { return cipher.update(in, off, len, out, outOff); } catch (Exception e) { throw new IllegalStateException(e); }
        }
        /**
         * A bad-padding failure during decryption likewise surfaces as IllegalStateException.
         */
        protected byte[] engineDoFinal(byte[] in, int off, int len) {
            try { return cipher.doFinal(in, off, len); } catch (Exception e) { throw new IllegalStateException(e); }
        }
        protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int outOff) {
            try { return cipher.doFinal(in, off, len, out, outOff); } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }
}
