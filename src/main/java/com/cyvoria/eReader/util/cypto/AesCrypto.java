/*
 * Declares a key-taking constructor and stream-to-stream encrypt and decrypt methods, which
 * FileCypto uses as its transform.
 */
package com.cyvoria.eReader.util.cypto;

import java.io.InputStream;
import java.io.OutputStream;

@Deprecated
public class AesCrypto {
	byte[] buf=new byte[1024];
	public AesCrypto(String key) {
		
		
	}
	
	public void encrypt(InputStream it,OutputStream os) {

	}
	public void decrypt(InputStream it,OutputStream os) {
		
		
	}

}
