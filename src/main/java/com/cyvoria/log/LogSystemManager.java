/*
 * Keeps an app event log in a private file and sends it, together with the database and a zip of
 * the book list files, to a log server. When keepLog is on, KeepLogRecord appends one timestamped
 * line per event. When the log grows past its size limit or too many book list files pile up, it
 * first calls uploadLogFileToServer and then restarts the log with only the new line. The upload
 * step zips the book list directory, passes the file paths to the shared LogSystem, and registers
 * a listener that deletes the zip files after a successful upload. The remaining static helpers
 * copy streams, readers, strings and files.
 */
package com.cyvoria.log;

import android.content.Context;
import android.util.Log;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class LogSystemManager {

	private static LogSystemManager mManager;
	/**
	 * Evaluated during class initialization, so the application context must be available before
	 * this class is first used.
	 */
	public static final String DB_FILE_PATH = HBApplication.getAppContext().getDatabasePath("hamibook_database").getPath();
	public static final String LOG_FILE_NAME = "hamibooklog";
	/**
	 * Ends with a slash so that file names can be appended directly.
	 */
	public static final String LOG_BOOK_LIST_PATH = HBApplication.getAppContext().getFilesDir().toString() + "/booklist/";
	public static final String LOG_SERVER_IP = "feedback.example";
	public static final int LOG_SERVER_CONNECTION_PORT = 10927;
	public static final int LOG_SERVER_UPLOAD_PORT = 10928;

	public String logAccount;

	public String getLogAccount() {
		return logAccount;
	}

	public void setLogAccount(String logAccount) {
		this.logAccount = logAccount;
	}

	/**
	 * Lazily creates the single manager. The method lock keeps two threads from creating separate
	 * instances.
	 */
	public static synchronized LogSystemManager getInst() {
		if (mManager == null) {
			mManager = new LogSystemManager();
		}
		return mManager;
	}

	/**
	 * Off by default, so nothing is recorded until setKeepLog(true) is called.
	 */
	private boolean keepLog = false;

	public boolean isKeepLog() {
		return keepLog;
	}

	public void setKeepLog(boolean keepLog) {
		this.keepLog = keepLog;
	}

	/**
	 * 寫入log 檔案
	 * 
	 * @param account
	 *            使用者帳號
	 * @param tag
	 *            事件分類
	 * @param content
	 *            事件內容
	 */
	public void KeepLogRecord(Long account, String tag, String content) {
		// Only IOException is caught here. A failed write is printed and the event is lost.
		try {
			if (!isKeepLog())
				return;
			// Each line looks like "yyyy/MM/dd HH:mm:ss - [tag] [account] [content]". The account
			// is printed as "null" when the argument is null.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			long timeStamp = System.currentTimeMillis();
			String log = sdf.format(new java.sql.Date(timeStamp)) + " - [" + tag + "] [" + account + "] [" + content + "]";
			//注意：這邊使用相對路徑,只能放在/data/data/<package name>/files下
			
			long length = 0;
			File latestLogFile = new File(HBApplication.getAppContext().getFilesDir(), LOG_FILE_NAME);
			if (latestLogFile.exists())
				length = latestLogFile.length();

			File bookListDir = new File(LOG_BOOK_LIST_PATH);
			File[] files = null;
			if (bookListDir.exists())
				files = bookListDir.listFiles();
			
			Log.i("LogSystem", "log file size:" + length);
			// Integer division rounds the size down to whole MiB. A file of 10 MiB plus one byte
			// gives 10, which is not over 10. Only 11 MiB (11534336 bytes) or more triggers the
			// upload. Ten or more entries in the book list directory also trigger it.
			if (length / 1024 / 1024 > 10 || (files != null && files.length >= 10)) {
				uploadLogFileToServer();				
				// MODE_PRIVATE truncates the file, so after the upload the log holds only this one
				// line.
				FileOutputStream fos = HBApplication.getAppContext().openFileOutput(LOG_FILE_NAME, Context.MODE_PRIVATE);
				try {
					fos.write(log.getBytes());
				} finally {
					FileUtil.safeClose(fos);
				}
			} else {
				// The separator is written before each line. A file created here therefore starts
				// with a blank line and never ends with a newline.
				FileOutputStream fos = HBApplication.getAppContext().openFileOutput(LOG_FILE_NAME, Context.MODE_APPEND);
				try {
					fos.write("\r\n".getBytes());
					fos.write(log.getBytes());
				} finally {
					FileUtil.safeClose(fos);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// upload file
	public void uploadLogFileToServer() {

		File bookListDir = new File(LOG_BOOK_LIST_PATH);
		File[] files = null;
		if (bookListDir.exists())
			files = bookListDir.listFiles();
		final File booklistZip = new File(HBApplication.getAppContext().getFilesDir(), "booklistfiles");
		// Everything the upload needs must be set on this shared instance before startUploadFile,
		// because the native calls take no arguments.
		final LogSystem logSystem = LogSystem.getInstance();
		
		// This is the same file that KeepLogRecord writes.
		final String logFilePath = HBApplication.getAppContext().getFilesDir().getPath() + "/" + LOG_FILE_NAME;
		final String zipPath = HBApplication.getAppContext().getFilesDir().getPath() + "/" + "log";

		boolean zipFailed = false;
		//1. zip files
		if (files != null && files.length > 0) {
			BufferedInputStream origin = null;
			ZipOutputStream out = null;
			try {
				FileOutputStream dest = new FileOutputStream(booklistZip);
				// Both the output buffer and the read buffer are 1 MiB. Each file is stored under
				// its bare name, so subdirectories are not kept.
				out = new ZipOutputStream(new BufferedOutputStream(dest, 1024*1024));
				byte data[] = new byte[1024*1024];
				
				for (File resFile : files) {
					Log.d("LogSystem", "resFile: "+resFile);
					// A subdirectory in the list makes this constructor throw, which marks the
					// whole zip as failed.
					FileInputStream fi = new FileInputStream(resFile);
					origin = new BufferedInputStream(fi, 1024*1024);
					ZipEntry entry = new ZipEntry(resFile.getName());
					out.putNextEntry(entry);
					int count;
					while ((count = origin.read(data, 0, 1024*1024)) != -1) {
						out.write(data, 0, count);
					}
					FileUtil.safeClose(origin);
				}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				zipFailed = true;
			} catch (IOException e2) {
				e2.printStackTrace();
				zipFailed = true;
			} finally {
				FileUtil.safeClose(origin);
				FileUtil.safeClose(out);
			}
			// An incomplete zip is not uploaded; the book list files stay for the next upload.
			if (zipFailed)
				booklistZip.delete();
		} // end zip files

		// 2. upload files to server
		logSystem.setLogFileUploadInfo(LOG_SERVER_IP, LOG_SERVER_UPLOAD_PORT, new String[] { logFilePath,DB_FILE_PATH,booklistZip.getPath() }, zipPath);
		// The shared LogSystem holds only one listener, so each upload replaces the one registered
		// by the previous call.
		logSystem.setOnLogListener(new LogSystem.OnLogListener() {

			@Override
			public void shouldEnableLogging(boolean isTrue) {
			}

			@Override
			public void didUploadLogFile(boolean isTrue) {
				Log.i("LogSystem", "didUploadLogFile:" + isTrue);
				if (isTrue) {
					// upload complete, then delete files
					File logFileZip = new File(booklistZip.getPath());
					File logZip = new File(zipPath);
					if (logFileZip.exists())
						logFileZip.delete();
					if (logZip.exists())
						logZip.delete();
				}
			}

			@Override
			public void onRegisterAck(String msg) {
			}
		});

		// The book list files are deleted right after this call, whatever the upload result,
		// unless they could not be zipped.
		logSystem.startUploadFile();

		// clean up the book list files
		if (files != null && !zipFailed)
			for (File file : files) {
				// Files that were added to the book list directory after it was listed are not
				// deleted.
				file.delete();
			}		
	}

	/**
	 * Extracts every file entry of the book list zip into the root of external storage. Any
	 * exception is logged and ends the extraction.
	 */
	public void unzip() {

		FileInputStream fis = null;
		ZipInputStream zis = null;
		FileOutputStream fos = null;
		boolean file_has_unzip = false;
		try {
			File file = new File(HBApplication.getAppContext().getFilesDir(), "booklistfiles");
			fis = new FileInputStream(file);
			zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				Log.v("Decompress", "Unzipping " + ze.getName());
				if (ze.isDirectory()) {
					// directories are skipped
				} else {
					// Each entry's stored name is used as the output file name, so entries with
					// the same name overwrite each other.
					fos = new FileOutputStream("/sdcard/" + ze.getName());

					// ZipInputStream.read returns -1 at the end of the current entry, not the end
					// of the archive, so this copies one entry byte by byte.
					for (int c = zis.read(); c != -1; c = zis.read()) {
						fos.write(c);
					}
					zis.closeEntry();
					fos.close();
					file_has_unzip = true;
				}
			}
		} catch (Exception e) {
			Log.e("Decompress", "unzip", e);
		} finally {
			FileUtil.safeClose(zis);
			// fos is closed here as well; closing a finished entry's stream again is harmless.
			if (null != fos) {
				FileUtil.safeClose(fos);
			}
		}
	}

	/**
	 * Recurses into directories without extending relativePath, so every file lands directly under
	 * that prefix. Name clashes across subdirectories are possible.
	 */
	private static void zipFile(File sourceFile, ZipOutputStream zos, String relativePath) throws FileNotFoundException, IOException {
		if (sourceFile.isDirectory()) {
			
			for (File childFile : sourceFile.listFiles()) {
				zipFile(childFile, zos, relativePath);
			}
		} else {
			
			byte data[] = new byte[1024 * 1024];
			BufferedInputStream in = null;			
			// If reading or writing fails, the entry keeps only the bytes written so far. The
			// finally block still closes the entry so that the next putNextEntry works.
			try {
				in = new BufferedInputStream(new FileInputStream(sourceFile), 1024 * 1024);		
				ZipEntry entry = new ZipEntry(relativePath + sourceFile.getName());
				zos.putNextEntry(entry);
				int count;
				while ((count = in.read(data)) != -1) {
					zos.write(data, 0, count);
				}} catch(Exception e){
					// read or write failures are ignored
				}finally {
					FileUtil.safeClose(in);
					zos.flush();
					zos.closeEntry();
			}
		}
	}

	// convert InputStream to String
	public static String convertStreamToString(java.io.InputStream is) throws IOException{
		// Decodes as UTF-8. A null stream gives an empty string, and the stream is left open.
		if (is != null) {
	        Writer writer = new StringWriter();
	    
	        char[] buffer = new char[1024];
	        Reader reader = new BufferedReader(
	                new InputStreamReader(is, "UTF-8"));
	        int n;
	        while ((n = reader.read(buffer)) != -1) {
	            writer.write(buffer, 0, n);
	        }
	        return writer.toString();
		} else {        
	        return "";
	    }
	}

	// convert Reader to String
	public static String convertReaderToString(Reader is) throws IOException{ 		
			// Reads the reader to its end but does not close it.
			Writer writer = new StringWriter();
		    
	        char[] buffer = new char[1024]; 
	        Reader reader = is;
	        int n;
	        while ((n = reader.read(buffer)) != -1) {
	            writer.write(buffer, 0, n);
	        } 
	        return writer.toString();
	}
	
	// convert String to InputStream
	public static InputStream StringTOInputStream(String in) throws Exception  {
	          // Encodes with the platform default charset.
	          ByteArrayInputStream is = new ByteArrayInputStream(in.getBytes()); 
	          return is;
	}

	// convert InputStream to String
	public static String InputStreamTOString(InputStream in) throws Exception{
	    // Unlike convertStreamToString, this buffers the raw bytes and decodes them with the
	    // platform default charset.
	    ByteArrayOutputStream outStream = new ByteArrayOutputStream();        
	    byte[] buffer = new byte[1024];
	    int length = 0;        
	    while((length = in.read(buffer,0,1024)) != -1) {
	            outStream.write(buffer, 0, length);
	    }
	     
	    byte[] data = outStream.toByteArray();        
	    return new String(data);
	}

	public static void InputstreamToFile(InputStream input, File file) {
		OutputStream out = null;
		// An IOException is only logged and the method returns normally, possibly leaving a
		// partial file. In that case the input stream is not closed.
		try{
		  out = new FileOutputStream(file);
		  byte buf[]=new byte[1024];
		  int len;
		  while((len=input.read(buf))!=-1) { 
		    out.write(buf, 0, len); 
		    }
		  input.close(); 
		  out.flush(); 
		  
		  Log.d("LogSystem","output file create");
		  }catch (IOException e){
		    Log.e("LogSystem",e.getMessage()); 
		   } 
		FileUtil.safeClose(out); 		  

		}
}
