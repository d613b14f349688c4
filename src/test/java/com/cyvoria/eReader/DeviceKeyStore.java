/*
 * Registers, under the provider name "AndroidKeyStore", an in-memory key store and AES key
 * generator that share one static map of keys by alias. Generator makes random AES keys and, when
 * set up with a KeyGenParameterSpec naming an alias, files them in that map; Store looks keys up,
 * lists and deletes them in the same map. install must run before code asks for the provider by
 * name, and keys live only as long as the JVM, since loading and storing do nothing.
 */
package com.cyvoria.eReader;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The device's "AndroidKeyStore", which Robolectric lacks: an in-memory key store and AES key
 * generator under that name, so that the app's EncryptedSharedPreferences open as on a phone.
 */
public final class DeviceKeyStore extends Provider {
	/**
	 * Static and shared by Generator and Store, so a key made by any generator instance is found
	 * by any Store instance; entries stay until engineDeleteEntry removes them.
	 */
	static final Map<String, Key> KEYS = new HashMap<>();

	private DeviceKeyStore() {
		super("AndroidKeyStore", "1", "in-memory device key store");
		// The JCA reads these service entries and creates the named classes by reflection, which
		// is why both nested classes are public with no-argument constructors.
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", Generator.class.getName());
	}

	public static void install() {
		// Checks by name first, so a second call adds no second provider.
		if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new DeviceKeyStore());
	}

	public static final class Generator extends KeyGeneratorSpi {
		private String alias;
		/**
		 * In bits; the default 256 gives a 32-byte key.
		 */
		private int size = 256;

		@Override protected void engineInit(SecureRandom random) {}
		@Override protected void engineInit(int keysize, SecureRandom random) { size = keysize; }
		@Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
			// Any other parameter spec throws ClassCastException here; only the alias and a
			// positive key size are taken, and a non-positive size keeps the earlier one.
			KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
			alias = spec.getKeystoreAlias();
			if (spec.getKeySize() > 0) size = spec.getKeySize();
		}
		@Override protected SecretKey engineGenerateKey() {
			// A size of 128 gives 16 bytes.
			byte[] b = new byte[size / 8];
			new SecureRandom().nextBytes(b);
			SecretKey key = new SecretKeySpec(b, "AES");
			// Without an alias the key is returned but not kept, so Store cannot find it later.
			if (alias != null) KEYS.put(alias, key);
			return key;
		}
	}

	public static final class Store extends KeyStoreSpi {
		/**
		 * The password is ignored; an unknown alias yields null.
		 */
		@Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
		@Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
		@Override public Certificate engineGetCertificate(String alias) { return null; }
		/**
		 * No creation time is kept, so each call gives the current time.
		 */
		@Override public Date engineGetCreationDate(String alias) { return new Date(); }
		@Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
		@Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
		@Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
		@Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
		@Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
		@Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
		@Override public int engineSize() { return KEYS.size(); }
		/**
		 * Only keys are held, so every stored alias counts as a key entry and none as a
		 * certificate entry.
		 */
		@Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
		@Override public boolean engineIsCertificateEntry(String alias) { return false; }
		@Override public String engineGetCertificateAlias(Certificate cert) { return null; }
		/**
		 * Nothing is written or read, so store and load leave the map as it is.
		 */
		@Override public void engineStore(OutputStream stream, char[] password) {}
		@Override public void engineLoad(InputStream stream, char[] password) {}
	}
}
