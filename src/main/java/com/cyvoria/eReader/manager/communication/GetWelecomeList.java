/*
 * Downloads the welcome-page list for a device and saves each page's picture as a PNG file in the
 * welcome directory. run() brackets getWelecomeList() with START and END broadcasts.
 * getWelecomeList() requests the list for the device, parses the JSON into ServerWelcomes, and
 * calls getWelcomeImg() for each page that has both a start and an end time. The first picture
 * answered with HTTP 200 empties the directory before it is written, guarded by
 * oldWelcomePicDeleted. A reply whose pages are null clears the directory instead, and a failed
 * request leaves stored pictures as they are.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;
import android.graphics.Bitmap;

import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.server.data.ServerWelcome;
import com.cyvoria.eReader.server.data.ServerWelcomes;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

class GetWelecomeList extends Request {
	private static final String TAG = GetWelecomeList.class.getSimpleName();
	private String device;
	/**
	 * This path is read once in the constructor from BookManager. Both the target file paths and
	 * the containment check in isInWelcomeDir() are based on it.
	 */
	private String WELCOME_PATH;
	/**
	 * The flag is set after the first clearing, so the directory is emptied at most once per
	 * instance.
	 */
	private boolean oldWelcomePicDeleted;

	public GetWelecomeList(String device) {
		this.device = device;
		WELCOME_PATH = BookManager.getInstance().getWelcomeDir();
	}

	@Override
	public void run() {
		this.sendEvent(RequestEvent.GetWelecomeList.START, "");
		dbgLog(Request.TAG + "," + TAG, "start");

		this.getWelecomeList();

		dbgLog(Request.TAG + "," + TAG, "end");
		this.sendEvent(RequestEvent.GetWelecomeList.END, "");
	}

	private void getWelecomeList() {
		StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb);
		formatter.format(FeedApiURL.GetWelcomePageUrl(), this.device);
		formatter.close();
		String url = sb.toString();
		dbgLog(Request.TAG + "," + TAG, "Get Welecome Img:" + url);

		LogSystemManager logManager = LogSystemManager.getInst();
		logManager.KeepLogRecord(ticket, "Request", url);
		BufferedReader reader;
		ServerWelcomes welcomeList = null;
		try {
			HttpGet request = new HttpGet(url);
			// Read and connect timeouts are 60 seconds each.
			request.getParams().setIntParameter(
					org.apache.http.params.CoreConnectionPNames.SO_TIMEOUT,
					60000);
			request.getParams().setIntParameter(
					org.apache.http.params.CoreConnectionPNames.CONNECTION_TIMEOUT,
					60000);
			request.getParams().setParameter(
					org.apache.http.params.CoreConnectionPNames.STALE_CONNECTION_CHECK,
					true);
			request.addHeader("Accept-Encoding", "gzip");
			this.setFeedHeader(request, FeedAccept.FEED_ACCEPT_V1);

			HttpResponse httpResponse = HttpClientHelper.getHttpClient()
					.execute(request);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				InputStream is = httpResponse.getEntity().getContent();
				Header contentEncoding = httpResponse
						.getFirstHeader("Content-Encoding");
				if (contentEncoding != null
						&& contentEncoding.getValue().contains("gzip"))
					is = new GZIPInputStream(is);
				String contentString;
				try {
					contentString = LogSystemManager.InputStreamTOString(is);
				} finally {
					if (is instanceof GZIPInputStream) {
						FileUtil.safeClose(is);
					}
				}
				// The text is read back line by line and joined without separators, so the string
				// passed to Gson has the body's line breaks removed.
				reader = new BufferedReader(new InputStreamReader(
						LogSystemManager.StringTOInputStream(contentString)));
				StringBuilder total = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					total.append(line);
				}
				dbgLog(Request.TAG + "," + TAG,
						"welecomelist:" + total.toString());

				Gson gson = new Gson();
				welcomeList = gson.fromJson(total.toString(),
						ServerWelcomes.class);

				logManager.KeepLogRecord(ticket, "Response from " + url,
						contentString);
			} else {
				logManager.KeepLogRecord(ticket, "Response from " + url,
						"StatusCode is "
								+ httpResponse.getStatusLine().getStatusCode());
				this.sendEvent(RequestEvent.GetWelecomeList.ERROR,
						"Http StatusCode"
								+ httpResponse.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			this.sendEvent(RequestEvent.GetWelecomeList.ERROR, e.getClass()
					.getSimpleName());
			e.printStackTrace();
		}

		// SUCCEED is sent after the loop even if some picture downloads sent ERROR. An empty page
		// list sends SUCCEED without deleting anything.
		if (welcomeList != null && welcomeList.getPages() != null) {
			for (ServerWelcome w : welcomeList.getPages()) {
				if (w.getStart_time() != null && w.getEnd_time() != null) {
					// A page with start time "A" and end time "B" is stored as "A_B.png" in the
					// welcome directory.
					String fileName = w.getStart_time() + "_" + w.getEnd_time();
					getWelcomeImg(fileName, w.getPic());
				}
			}
			this.sendEvent(RequestEvent.GetWelecomeList.SUCCEED, "");
			dbgLog(Request.TAG + "," + TAG,
					"welcome list count:" + welcomeList.getPages().size());
		} else if (welcomeList != null && welcomeList.getPages() == null) {
			// Null pages mean the server lists no welcome pages, so every stored picture is
			// removed.
			deleteOldWelcomePic();
		}
		dbgLog(Request.TAG + "," + TAG, "finish getWelcome");
	}

	private void deleteOldWelcomePic() {
		File path = new File(this.WELCOME_PATH);
		// A missing directory is created rather than emptied, so later writes have a folder to go
		// into.
		if (!path.exists()) {
			path.mkdirs();
		} else {
			// To delete old
			File[] fs = path.listFiles();
			for (int i = 0; i < fs.length; i++) {
				fs[i].delete();
			}
		}
	}

	private void getWelcomeImg(String fileName, String url) {
		HttpURLConnection conn = null;

		try {
			File f = new File(WELCOME_PATH + fileName + ".png");
			// The file name comes from server-supplied times. A name whose canonical path falls
			// outside the welcome directory, e.g. one containing "../", is skipped before any
			// download starts.
			if (!isInWelcomeDir(f)) {
				dbgLog(Request.TAG + "," + TAG, "getWelcome: invalid file name: " + fileName);
				return;
			}
			// create your http client connection but you will provide an
			// URL to get the image from
			URL imageUrl = new URL(url);
			dbgLog(Request.TAG + "," + TAG, "getWelcome: url: " + url);
			conn = (HttpURLConnection) imageUrl
					.openConnection();
			// Connect and read timeouts are 30 seconds each, and redirects are followed. Only a
			// final 200 response saves a picture.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);

			if (conn.getResponseCode() == 200) {

				// The folder is emptied once, before the first picture is saved, so every page's
				// picture remains after the loop.
				if (!oldWelcomePicDeleted) {
					deleteOldWelcomePic();
					oldWelcomePicDeleted = true;
				}
				if (!f.exists()) {
					try {
						f.createNewFile();
					} catch (IOException e) {
						sendEvent(RequestEvent.GetWelecomeList.ERROR, e
								.getClass().getSimpleName());
						e.printStackTrace();
					}
				}
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(f);
				} catch (FileNotFoundException e) {
					sendEvent(RequestEvent.GetWelecomeList.ERROR, e.getClass()
							.getSimpleName());
					e.printStackTrace();
				}
				dbgLog(Request.TAG + "," + TAG,
						"getWelcome conn: " + conn.getResponseCode());
				InputStream is = conn.getInputStream();
				try {
					// The image is decoded to a Bitmap and re-encoded, so the saved file is PNG
					// whatever the source format was.
					BitmapUtil.decodeStream(is).compress(Bitmap.CompressFormat.PNG, 100,
							fos);
				} finally {
					if (fos != null) {
						fos.close();
					}
					is.close();
				}
			}
		} catch (Exception e) {
			sendEvent(RequestEvent.GetWelecomeList.ERROR, e.getClass()
					.getSimpleName());
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private boolean isInWelcomeDir(File f) throws IOException {
		String base = new File(this.WELCOME_PATH).getCanonicalPath();
		// Appending the separator keeps the prefix test exact, so a sibling directory whose name
		// merely starts with the same text does not pass.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return f.getCanonicalPath().startsWith(base);
	}

	/**
	 * Broadcasts on the GET_WELECOME_LIST action. Unlike the web-articles sender, it does not set
	 * isError.
	 */
	private void sendEvent(RequestEvent.GetWelecomeList event, String msg) {
		Intent i = new Intent(RequestType.GET_WELECOME_LIST.toString());
		i.putExtra("event", event);
		i.putExtra("message", msg);
		i.putExtra("ticket", this.ticket);
		CommunicationsManager communicationsManager = CommunicationsManager
				.getInstance();
		communicationsManager.sendBroadcast(i);
	}
}
