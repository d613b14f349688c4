/*
 * Wraps AesCrypto to transform a whole file with a string key. decrypt runs the file through
 * AesCrypto.decrypt into a CircularByteBuffer and returns that buffer's input side for reading.
 * encrypt writes the transformed bytes to a temp file, then puts them at the original path in
 * place of the old content.
 */
package com.cyvoria.eReader.util.cypto;

import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.stream.CircularByteBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Deprecated
public class FileCypto {
	private File targetFile;
	private String key;
	private AesCrypto crypto;
	
	public FileCypto(String targetFile,String key) {
		this(new File(targetFile), key);
	}
	public FileCypto(File targetFile,String key){
		this.targetFile=targetFile;
		this.key=key;
		crypto=new AesCrypto(key);
	}
	/**
	 * Returns null if the file cannot be opened or any exception is thrown; AesCrypto.decrypt
	 * returns before the input side is handed back.
	 */
	public InputStream decrypt(){
		InputStream is = null;
		InputStream ret = null;

		OutputStream os=null;
		try {
			is = new FileInputStream(targetFile);
			CircularByteBuffer cbb = new CircularByteBuffer(-1);
			os=cbb.getOutputStream();
			crypto.decrypt(is, os);
			ret = cbb.getInputStream();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public boolean encrypt(){
		InputStream is = null;
		OutputStream os = null;
		boolean ret = false;
		File tempFile=null;
		try {
			tempFile= File.createTempFile("enc", null);
			os = new FileOutputStream(tempFile);
			is = new FileInputStream(targetFile);

			crypto.encrypt(is, os);
			// The original is deleted, the temp file's bytes are copied to its old path, and the
			// temp file is then deleted; true is returned whenever no exception occurred.
			if (tempFile.exists()) {
				String fn=targetFile.getAbsolutePath();
				targetFile.delete();
				targetFile=tempFile;
				FileUtil.copyFile(tempFile.getAbsolutePath(), fn);
				targetFile.delete();
			}

			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			FileUtil.safeClose(is);
			FileUtil.safeClose(os);
		}
		return ret;
		
	}
	
	class OutputStreamWriteToInpustream extends OutputStream{

		@Override
		public void write(int arg0) throws IOException {
			
		}
	}
	
}
