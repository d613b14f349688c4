package com.cyvoria.eReader.util.cypto;

import android.util.Log;

import com.cyvoria.eReader.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class ContentProtecter {
	protected File file;
	private byte[] buffer;

	private int reverseLength;
	protected static final int REVERSE_LENGTH=128;
	private boolean isObfuse;
	private int offset;
	protected File datFile;
	/**
	 * Keyed by the path string given to getInstance; created lazily and used as the lock for
	 * lookups.
	 */
	protected static Map<String, ContentProtecter> cpMap;
	protected static final int DEFAULT_OFFSET=0;
	
	public static ContentProtecter getInstance(String filePath){
		return getInstance(filePath, REVERSE_LENGTH);
	}
	public static ContentProtecter getInstance(String filePath, int reverseLength) {
		return getInstance(filePath, false, reverseLength);
	}
	public static ContentProtecter getInstance(String filePath, boolean isObfuse) {
		return getInstance(filePath, isObfuse, REVERSE_LENGTH);
	}


	/**
	 * On a cache hit the passed isObfuse, reverseLength and defaultOffset are ignored and the
	 * existing instance, with its current flag, is returned. A cached instance is replaced with
	 * one built from these arguments only when its buffer is empty, as when it was built with
	 * reverseLength 0.
	 */
	public static ContentProtecter getInstance(String filePath, boolean isObfuse, int reverseLength, int defaultOffset){
		if (cpMap == null) {
			cpMap = new HashMap<String, ContentProtecter>();
		}
		synchronized (cpMap) {
			ContentProtecter cp = cpMap.get(filePath);
			if (cp == null) {
				cp = new ContentProtecter(filePath, isObfuse, reverseLength, defaultOffset);
				cpMap.put(filePath, cp);
			} else {
				if (cp.buffer.length == 0) {
					cp = new ContentProtecter(filePath, isObfuse, reverseLength, defaultOffset);
					cpMap.put(filePath, cp);
				}

			}
			return cp;
		}
	}

	public static ContentProtecter getInstance(String filePath, boolean isObfuse, int reverseLength) {
		return ContentProtecter.getInstance(filePath, isObfuse, reverseLength, DEFAULT_OFFSET);
	}

	protected ContentProtecter(String filePath, boolean isObfuse, int reverseLength, int defaultOffset) {
		file = new File(filePath);
		this.reverseLength = reverseLength;
		this.isObfuse = isObfuse;
		this.buffer = new byte[reverseLength];
		datFile = new File(file.getAbsolutePath() + ".dat");
		offset=defaultOffset;
	}
	
	public boolean createDefuscateKeyFile(){
		if (datFile.exists()) {
			datFile.delete();
		}
		boolean isSucceed;
		try {
			isSucceed = datFile.createNewFile();

			if (isSucceed) {
				boolean isSuccess = false;

				InputStream it = null;
				RandomAccessFile datFileRaf = null;
				try {
					it = new BufferedInputStream(new FileInputStream(file));
					// A skip shorter than offset means the file ends before the block, so no key
					// is written.
					long actualSkip = it.skip(offset);
					if(actualSkip<0||actualSkip!=offset){
						return false;
					}
					isSuccess = reverse(it);
					it.close();
					if (isSuccess) {
						datFileRaf = new RandomAccessFile(datFile, "rwd");
						FileChannel dfChannel = datFileRaf.getChannel();

						dfChannel.position(0);

						
						// For example, with reverseLength 3 and file bytes 0x41 0x42 0x43 at
						// offset, reverse leaves buffer as 0x43 0x42 0x41, which is what the
						// ".dat" receives.
						dfChannel.write(ByteBuffer.wrap(buffer, 0, buffer.length));
						
						File writtenFile = new File(file.getAbsolutePath() + ".dat");

						if (writtenFile.exists() && writtenFile.length()!= 0) {
							return true;
						} else {
							return false;
						}
					} else {
						return false;
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}finally {
					if (it != null) {
						try {
							it.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (datFileRaf != null) {
						try {
							datFileRaf.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

	}
	
	
	
	public boolean obfuscate() {
		if (this.isObfuse) {
			return true;
		}
		this.isObfuse = !this.isObfuse;

		RandomAccessFile raf = null;
		FileChannel obfuseChannel = null;

		try {
			raf = new RandomAccessFile(file, "rwd");
			obfuseChannel = raf.getChannel();
			obfuseChannel.position(offset);
			clearBuffer();
			obfuseChannel.write(ByteBuffer.wrap(buffer, 0, buffer.length));
			obfuseChannel.close();

		} catch (IOException e) {
			e.printStackTrace();
			Log.d("", "obfuseBookPage obfuscate() return false");
			return false;
		} finally {
			try {
				if (obfuseChannel != null) {
					obfuseChannel.close();
				}
				if (raf != null) {
					raf.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			cpMap.remove(file);
		}
		Log.d("", "obfuseBookPage obfuscate() return true");
		return true;
	}
	
	/**
	 * Reads the ".dat" through reverse, which turns the saved order back into the original.
	 * Continuing the example, 0x43 0x42 0x41 becomes 0x41 0x42 0x43, which is written at offset.
	 * It returns false if the ".dat" is short or all zeros.
	 */
	public boolean deObfuscate() {
		if (!isObfuse) {
			return true;
		} else {
			InputStream it=null;
			RandomAccessFile raf = null;
			FileChannel obfuseChannel = null;
			try {
				it = new BufferedInputStream(new FileInputStream(datFile));
				
				boolean isSuccess = reverse(it);
				if (isSuccess) {
					isObfuse=!isObfuse;
					raf = new RandomAccessFile(file, "rwd");
					obfuseChannel = raf.getChannel();
					obfuseChannel.position(offset);
					obfuseChannel.write(ByteBuffer.wrap(buffer, 0, buffer.length));
					obfuseChannel.close();
					return true;
				} else {// dat file too short or all zeros: the content
						// cannot be restored

					return false;
				}

			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				FileUtil.safeClose(it);
				FileUtil.safeClose(raf);
			}
		}
	}
	
	
	
	/**
	 * Reads exactly reverseLength bytes and fills buffer from its last index backward. It returns
	 * false if the stream ends early, leaving buffer partly overwritten, or if every byte is zero,
	 * so an already zeroed block is never taken as content.
	 */
	private boolean reverse(InputStream it) throws IOException {

		int ret = 0;
		int zeroCount = 0;
		for (int i = 1; i <= reverseLength; i++) {

			ret = it.read();

			if (ret < 0) {
				return false;
			}

			if (ret == 0x00) {
				zeroCount++;
			}
			buffer[reverseLength - i] = (byte) ret;
		}

		if (zeroCount == reverseLength) {
			return false;
		}

		return true;
	}

	private void clearBuffer() {
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = 0;
		}
	}
}
