/*
 * Downloads a list of byte ranges of one remote file into the matching offsets of a local file,
 * one job at a time. Callers queue a list of MultiPartOffset parts on the shared instance with
 * addDownloadItem. A single-thread executor runs each DownloadCmd, which POSTs all the ranges in
 * one request, reads the response body and spreads it across the parts in list order through a
 * FileChannel. Progress, completion and failure go to the one registered PdfMulitPartListener from
 * the executor thread, and stopAllDownload reaches the running job through the volatile executeCmd
 * field.
 */
package com.cyvoria.eReader.downloader.streaming.pdf;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.eReader.util.stream.SheMutliPartDownloader.MultiPartOffset;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * 使用NIO的
 * 
 */
public class PdfMutliPartDownloader {

	public static final String TAG = "PdfMutliPartDownloader";

	private static final int READ_TIMEOUT = 10000;

	private static final int CONNECT_TIMEOUT = 10000;

	/**
	 * 128 KiB, used both for each read from the response and as the size of the
	 * BufferedInputStream around it.
	 */
	private static final int BUFFER_SIZE = 1024 * 128;

	// 用作暂存Buffer
	private static final ByteBuffer tmpBuffer = ByteBuffer.allocateDirect(64);

	public static PdfMutliPartDownloader downloader;

	/**
	 * Kept as a field so stopAllDownload can drop commands that have not started yet.
	 */
	private LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

	/**
	 * One core thread, one max thread and an unbounded queue, so commands run one after another in
	 * submit order.
	 */
	private final ExecutorService executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, queue);

	private volatile DownloadCmd executeCmd;

	private PdfMulitPartListener listener;

	/**
	 * Synchronized lazy creation, so concurrent first callers get the same instance.
	 */
	public static synchronized PdfMutliPartDownloader getInstance() {
		if (downloader == null) {
			downloader = new PdfMutliPartDownloader();
		}
		return downloader;
	}

	/**
	 * writeToFile consumes the response body part by part in list order, so the list order must
	 * match the order of the bytes the server returns.
	 */
	public void addDownloadItem(List<MultiPartOffset> item, String url, String filePath) {
		executor.execute(new DownloadCmd(item, url, filePath));
	}

	/**
	 * The running command sees the flag only after its next chunk is written or its read fails. It
	 * then skips onDownloadFinish and the generic failure call, but still reaches onFinish.
	 */
	public void stopAllDownload() {
		queue.clear();
		if (executeCmd != null) {
			executeCmd.stopCmd();
		}
	}

	public void setPdfMutliPartListener(PdfMulitPartListener listener) {
		this.listener = listener;
	}

	private class DownloadCmd implements Runnable {

		private FileChannel channel;

		/**
		 * Sum of all part lengths, computed in the constructor.
		 */
		private int totalReadBytes = 0;

		private List<MultiPartOffset> offsets;

		/**
		 * Index of the part now being written; writeToFile advances it as each part fills.
		 */
		private int prcIndex;

		/**
		 * Bytes written so far into the part at prcIndex; reset to 0 on each part switch and on
		 * each new connection.
		 */
		private int itemReadBytes;

		private String filePath;

		private String downloadUrl;

		private InputStream is;

		private RandomAccessFile randomAccessFile;

		private HttpURLConnection connection;

		private File file;

		/**
		 * Volatile because stopCmd is called from a thread other than the one running run.
		 */
		private volatile boolean isStop = false;

		public DownloadCmd(List<MultiPartOffset> offsets, String downloadUrl, String filePath) {
			this.offsets = offsets;
			this.filePath = filePath;
			this.downloadUrl = downloadUrl;
			prcIndex = 0;
			itemReadBytes = 0;
			// tmpBuffer is static, so creating any command resets the staging buffer that all
			// commands share.
			tmpBuffer.clear();
			for (MultiPartOffset offset : offsets) {
				totalReadBytes += offset.length;
			}
		}

		/**
		 * Downloads from the current part to the last in a single request, closes everything and
		 * waits one second. It then calls onDownloadFinish if the last part is full, else
		 * onDownloadFail. On an error a further onDownloadFail carries the exception text, and
		 * onFinish comes last.
		 */
		public void run() {
			// executeCmd points at the command now running, which stopAllDownload stops.
			executeCmd = DownloadCmd.this;
			boolean isError = false;
			String exceptionString = "";
			System.currentTimeMillis();
			try {
				if (HBApplication.getInstance().isNetworkConnectivity()) {
					if (!isStop) {
						file = checkFile(filePath);
						MultiPartOffset offset = offsets.get(prcIndex);
						// Requests the ranges from prcIndex to the last part and positions the
						// channel at this part's file offset.
						createConnection(prcIndex, offsets.size(), offset.offset);
						long firstTime = System.currentTimeMillis();
						long time2;
						byte[] buffer = new byte[BUFFER_SIZE];
						int length;
						while ((length = is.read(buffer)) != -1) {
							time2 = System.currentTimeMillis() - firstTime;
							System.currentTimeMillis();
							writeToFile(length, offsets.get(prcIndex), buffer);
							System.currentTimeMillis();
							if (listener != null) {
								listener.onDownloadProgress(prcIndex, offsets.size());
							}
							// Reading ends once the last part is full, even if the server sends
							// more bytes.
							if (isTaskFinish()) {
								break;
							}
							if(isStop){
								break;
							}
							if (time2 >= 1000) {
								firstTime = System.currentTimeMillis();
							}
						}
					}
				} else {
					// Thrown so that a missing network is reported through the timeout path below.
					throw new SocketTimeoutException("");
				}
			} catch (SocketTimeoutException e) {
				isError = true;
				exceptionString = "TimeoutException:" + e.getMessage();
				e.printStackTrace();
			} catch (SocketException e) {
				isError = true;
				exceptionString = "TimeoutException:" + e.getMessage();
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				isError = true;
				exceptionString = "TimeoutException:" + e.getMessage();
				e.printStackTrace();
			} catch (IOException e) {
				isError = true;
				// unexpected end of stream = timeout
				if ("unexpected end of stream".equals(e.getMessage())) {
					exceptionString = "TimeoutException:" + e.getMessage();
				} else {
					exceptionString = "Exception:" + e.getMessage();
				}
				e.printStackTrace();
			} catch (Exception e) {
				isError = true;
				exceptionString = "Exception:" + e.getMessage();
				e.printStackTrace();
			} finally {
				try {
					closeConnection();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				// The pause runs on the executor thread, so the next queued command also waits.
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (!isStop) {
					System.currentTimeMillis();
					if (isTaskFinish()) {
						if (listener != null) {
							listener.onDownloadFinish();
						}
					} else {
						if (listener != null) {
							listener.onDownloadFail(prcIndex, "Download Fail");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Returning here skips onFinish when a listener callback above throws.
				return;
			}
			try {
				if (isError) {
					if (listener != null) {
						listener.onDownloadFail(prcIndex, exceptionString);
					}
				}
				if (listener != null) {
					listener.onFinish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * True only when prcIndex is at the last part and that part holds exactly its length;
		 * earlier parts need no check because writeToFile fills them in order.
		 */
		private boolean isTaskFinish() {
			MultiPartOffset offset = offsets.get(offsets.size() - 1);
			if (prcIndex >= (offsets.size() - 1) && itemReadBytes == offset.length) {
				return true;
			}
			return false;
		}

		/**
		 * start is inclusive and end exclusive over part indexes; offset is the file position of
		 * the first part. The ranges travel as a form field in the POST body, not as an HTTP Range
		 * header.
		 */
		private void createConnection(int start, int end, int offset) throws Exception {
			OutputStream out = null;
			try {
				connection = HttpClientHelper.getDefaultHttpsClient(new URL(downloadUrl));
				connection.setConnectTimeout(CONNECT_TIMEOUT);
				connection.setRequestMethod("POST");
				connection.setReadTimeout(READ_TIMEOUT);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				StringBuffer buffer = new StringBuffer("Range=bytes=").append(createDownloadRange(start, end));
				out = connection.getOutputStream();
				out.write(buffer.toString().getBytes());
				out.close();
				// Mode rwd writes each update to the file content synchronously to the device.
				randomAccessFile = new RandomAccessFile(file, "rwd");
				channel = randomAccessFile.getChannel();
				channel.position(offset);
				is = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
				itemReadBytes = 0;
			} catch (Exception e) {
				// Releases whatever was opened before the failure, then rethrows so run records
				// the error.
				try {
					closeConnection();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				throw e;
			} finally {
				FileUtil.safeClose(out);
			}
		}

		private void closeConnection() throws IOException {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (channel != null) {
					channel.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (randomAccessFile != null) {
					randomAccessFile.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (connection != null) {
					connection.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.gc();
		}

		/**
		 * For parts at offset 0 length 100 and offset 500 length 50, with start 0 and end 2, this
		 * yields 0-99,500-549. A part whose computed end is not positive gets end 0, so offset 0
		 * with length 0 gives 0-0.
		 */
		private String createDownloadRange(int start, int end) {
			StringBuilder ranges = new StringBuilder();
			for (; start < end; ++start) {
				MultiPartOffset offset = offsets.get(start);
				int _start = offset.offset;
				int _end = offset.offset + offset.length - 1 > 0 ? offset.offset + offset.length - 1 : 0;
				ranges.append(_start).append("-").append(_end);
				if (start < end - 1) {
					ranges.append(",");
				}
			}
			return ranges.toString();
		}

		/**
		 * Creates missing parent directories and an empty file and keeps an existing file as it
		 * is. Returns null when a directory or the file cannot be created.
		 */
		private File checkFile(String path) throws IOException {
			File file = new File(path);
			boolean isOk = true;
			if (!file.exists()) {
				File parent = file.getParentFile();
				if (parent != null && !parent.exists()) {
					isOk = parent.mkdirs();
				}
				if (isOk) {
					if (!file.exists()) {
						isOk = file.createNewFile();
					}
				}
			}
			if (isOk) {
				return file;
			} else {
				return null;
			}
		}

		public void stopCmd() {
			isStop = true;
		}

		/**
		 * Stages readBytes bytes in the 64-byte tmpBuffer. When they do not fit, the bytes staged
		 * so far are first taken out, the buffer is emptied and those bytes are returned;
		 * otherwise null is returned.
		 */
		private byte[] addBuffer(byte[] readBuffer, int readBytes) {
			byte[] dropData = null;
			// if tmpBuffer is full, just flush it
			if (tmpBuffer.remaining() < readBytes) {
				tmpBuffer.flip();
				int dropBytes = tmpBuffer.remaining();
				dropData = new byte[dropBytes];
				tmpBuffer.get(dropData, 0, dropBytes);
				tmpBuffer.clear();
			}
			tmpBuffer.put(readBuffer, 0, readBytes);
			return dropData;
		}

		private byte[] flushBuffer() {
			// In write mode remaining equals limit only when position is 0, that is, when nothing
			// is staged.
			if (tmpBuffer.remaining() != tmpBuffer.limit()) {
				tmpBuffer.flip();
				int dropBytes = tmpBuffer.remaining();
				byte[] dropData = new byte[dropBytes];
				tmpBuffer.get(dropData, 0, dropBytes);
				tmpBuffer.clear();
				return dropData;
			} else {
				return null;
			}
		}

		/**
		 * Fills the current part up to its length, then moves prcIndex and the channel position to
		 * the next part and goes on. With parts of length 100 and 50 at offsets 0 and 500, 90
		 * bytes already in part 0 and a chunk of 30: 10 bytes finish part 0, the channel moves to
		 * 500, 20 bytes follow, and itemReadBytes ends at 20.
		 */
		private void writeToFile(int numRead, MultiPartOffset offset, byte[] buffer) throws IOException {
			int len = 0;
			int writeBytes = numRead;
			int frontBytes = 0;
			while (len < numRead) {
				int needWriteDataLen = (offset.length - itemReadBytes);
				// When the chunk ends exactly at a part's end, the else branch runs and the next
				// part is selected with nothing left to write.
				if (writeBytes < needWriteDataLen) {
					// just write buffer to channel
					channel.write(ByteBuffer.wrap(buffer, len, writeBytes));
					frontBytes = writeBytes;
					itemReadBytes += frontBytes;
					break;
				} else {
					channel.write(ByteBuffer.wrap(buffer, len, needWriteDataLen));
					// loop write data to channel
					len += needWriteDataLen;
					writeBytes -= needWriteDataLen;
					frontBytes = needWriteDataLen;
					itemReadBytes += frontBytes;
				}
				// switch another part
				if (prcIndex + 1 >= offsets.size()) {
					break;
				}
				offset = offsets.get(++prcIndex);
				channel.position(offset.offset);
				itemReadBytes = 0;
			}
		}
	}

	/**
	 * Callbacks run on the executor thread; index is the current part index and total the number
	 * of parts.
	 */
	public interface PdfMulitPartListener {
		void onDownloadProgress(int index, int total);

		void onDownloadFinish();

		void onDownloadFail(int index, String cause);

		void onFinish();
	}

}
