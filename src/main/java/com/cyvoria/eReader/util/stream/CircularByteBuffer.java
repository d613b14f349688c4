package com.cyvoria.eReader.util.stream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * In-memory byte queue: bytes written to getOutputStream() are read back, in order, from
 * getInputStream(). It never blocks: a read of an empty queue returns end of stream, so write
 * everything first (as FileCypto does on one thread). size is the starting capacity; -1 takes a
 * default, and the queue grows as needed.
 */
public class CircularByteBuffer {
	private byte[] buffer;
	private int readPos;
	private int writePos;
	private int count;

	public CircularByteBuffer(int size) {
		buffer = new byte[size > 0 ? size : 1024];
	}

	private synchronized void put(byte[] b, int off, int len) {
		if (count + len > buffer.length) {
			byte[] bigger = new byte[Math.max(buffer.length * 2, count + len)];
			for (int i = 0; i < count; i++) bigger[i] = buffer[(readPos + i) % buffer.length];
			buffer = bigger;
			readPos = 0;
			writePos = count;
		}
		for (int i = 0; i < len; i++) {
			buffer[writePos] = b[off + i];
			writePos = (writePos + 1) % buffer.length;
		}
		count += len;
	}

	private synchronized int take(byte[] b, int off, int len) {
		if (count == 0) return -1;
		int n = Math.min(len, count);
		for (int i = 0; i < n; i++) {
			b[off + i] = buffer[readPos];
			readPos = (readPos + 1) % buffer.length;
		}
		count -= n;
		return n;
	}

	public OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) {
				put(new byte[]{(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				put(b, off, len);
			}
		};
	}

	public InputStream getInputStream() {
		return new InputStream() {
			@Override
			public int read() {
				byte[] one = new byte[1];
				return take(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) {
				if (len == 0) return 0;
				return take(b, off, len);
			}

			@Override
			public int available() {
				return count;
			}
		};
	}
}
