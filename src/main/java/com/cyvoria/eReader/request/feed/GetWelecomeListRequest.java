/*
 * Fetches the welcome-page list for a device and saves each page's image as a PNG in the welcome
 * directory, named from the page's start and end time. For each page with both times, the list
 * request starts a nested GetWelcomeImg request. The first image response with a plain file name
 * wipes the directory before its file is written, coordinated by the oldWelcomePicDeleted flag
 * that the outer request and its inner requests share. A response with no page list clears the
 * directory instead. The parsed list is reported through onSuccess after the image requests.
 */
package com.cyvoria.eReader.request.feed;

import android.graphics.Bitmap;

import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerWelcome;
import com.cyvoria.eReader.server.data.ServerWelcomes;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetWelecomeListRequest extends FeedRequest {

	private String device;

	public GetWelecomeListRequest(long id, String device) {
		super(id, FeedApiURL.GetWelcomePageUrl(),
				FeedAccept.FEED_ACCEPT_V1);
		this.device = device;

		// The directory path is read from BookManager once, at construction. File names are
		// appended to it directly, so it must end with a separator for files to land inside it.
		WELCOME_PATH = BookManager.getInstance().getWelcomeDir();
	}

	final private String WELCOME_PATH;

	/**
	 * Shared with the inner image requests: reset to false before the page loop and set true by
	 * the first inner request that clears the directory.
	 */
	private boolean oldWelcomePicDeleted;

	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		final StringBuilder sb = new StringBuilder();
		final Formatter formatter = new Formatter(sb);
		formatter.format(mURL, device);
		formatter.close();
		return sb.toString();
	}

	@Override
	protected void onRequestFinished(InputStream result) {
		InputStream input = result;
		try {
			if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
				input = new GZIPInputStream(result);
			}
			Gson gson = new Gson();
			ServerWelcomes welcomes = gson.fromJson(new InputStreamReader(
					input), ServerWelcomes.class);
			// Pages without both a start and an end time are skipped and get no image file.
			if (welcomes != null && welcomes.getPages() != null) {
				oldWelcomePicDeleted = false;
				for (ServerWelcome welcome : welcomes.getPages()) {
					if (welcome.getStart_time() != null
							&& welcome.getEnd_time() != null) {
						// For example, start "0101" and end "0131" give the name "0101_0131" and
						// the file "0101_0131.png".
						String imgstr = welcome.getStart_time() + "_"
								+ welcome.getEnd_time();
						// The nested request reuses this request's id and its executeHttp result
						// is ignored, so a failed image does not fail the list.
						GetWelcomeImg gwi = new GetWelcomeImg(
								mId, welcome.getPic(), imgstr);
					    gwi.executeHttp();
					}
				}
			} else if (welcomes != null && welcomes.getPages() == null) {
				// A response without a page list leaves an empty welcome directory, creating it if
				// it is missing.
				deleteOldWelcomePic();
			}

			// Reached even when welcomes is null, as Gson returns for an empty body.
			onSuccess(welcomes);
		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e
					.getMessage()));
		} finally {
			if (input instanceof GZIPInputStream) {
				FileUtil.safeClose(input);
			}
		}
	}

	/**
	 * Downloads one image URL and stores it under the given name, marking success only when the
	 * bytes decode as a bitmap.
	 */
	private class GetWelcomeImg extends HttpRequest {
		private String name;

		public GetWelcomeImg(long id, String url, String name) {
			super(id, url);
			this.name = name;
		}

		private boolean isRequestSuccess;

		public boolean executeHttp() throws Exception {
			super.execute();
			return isRequestSuccess;
		}

		@Override
		protected void onRequestFinished(InputStream result) {
			// The superclass handler runs before the stream is read here.
			super.onRequestFinished(result);
			// Names containing a path separator or other path parts are rejected before anything
			// is deleted or written, so the file stays directly inside WELCOME_PATH.
			if (!isPlainFileName(name + ".png")) {
				return;
			}
			FileOutputStream out = null;
			// Stored images are deleted once, before the first new one is written, so every page's
			// image remains after the loop.
			if (!oldWelcomePicDeleted) {
				deleteOldWelcomePic();
				oldWelcomePicDeleted = true;
			}
			final File file = new File(WELCOME_PATH + name + ".png");
			// A failed createNewFile is only logged; the FileOutputStream below creates or
			// truncates the file anyway, or throws FileNotFoundException.
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				out = new FileOutputStream(file);
				// PNG is lossless, so quality 100 only satisfies the parameter; a null decode
				// leaves the request unsuccessful.
				Bitmap bitmap = BitmapUtil.decodeStream(result);
				if (bitmap != null) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					isRequestSuccess = true;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				// Closed on every path; when decoding returns null, the file remains with zero
				// bytes.
				FileUtil.safeClose(out);
			}
		}
	}

	/**
	 * Accepts only a bare name: no '/' or '\\', and File.getName must return it unchanged. For
	 * example, "a_b.png" passes and "../a.png" fails.
	 */
	private static boolean isPlainFileName(String fileName) {
		return fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0
				&& new File(fileName).getName().equals(fileName);
	}

	/**
	 * Creates the directory when it is missing; otherwise deletes the entries directly inside it.
	 * Non-empty subdirectories stay, since File.delete removes only empty ones.
	 */
	private void deleteOldWelcomePic() {
		final File welcomes = new File(WELCOME_PATH);
		if (!welcomes.exists()) {
			welcomes.mkdirs();
		} else {
			File[] files = welcomes.listFiles();
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		}
	}

	@Override
	public Request clone() {
		// Copies only the device; the constructor reads the image directory from BookManager
		// again.
		return new GetWelecomeListRequest(getId(), device);
	}

}
