/*
 * Contract for objects that encrypt or decrypt themselves with a string key.
 */
package com.cyvoria.eReader.util.cypto;

public interface Cryptable {
	public boolean encrypt(String key);
	public boolean decrypt(String key);
}
