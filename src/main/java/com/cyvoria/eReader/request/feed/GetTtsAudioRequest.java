/*
 * Fetches a text-to-speech audio link for a book, and optionally a chapter, language and type,
 * over a GET request. The constructor copies the parameter object's fields. getUrl fills the
 * session key and book id into the URL template and appends the optional query pairs.
 * onRequestFinished decodes the response into a ServerTtsLink, tags it with the book id, and
 * reports it through onSuccess or onFail. executeHttp calls execute and then returns the flag that
 * onRequestFinished sets.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.data.GetTtsAudioRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerTtsLink;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;

public class GetTtsAudioRequest extends FeedRequest {
	private String sessionKey;
	private String book_id;
	private String chapter_id;
	private String lang;
	private String type;

	/**
	 * Set true only after a response parses with result code 0; executeHttp returns it.
	 */
	private boolean isRequestSuccess;

	public GetTtsAudioRequest(long id, GetTtsAudioRequestParam param) {
		super(id, FeedApiURL.getTtsAudio(), FeedAccept.FEED_ACCEPT_V2);
		sessionKey = param.getSessionKey();
		book_id = param.getBook_id();
		chapter_id = param.getChapter_id();
		lang = param.getLang();
		type = param.getType();
		setRequestMethod(RequestType.GET);
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		final StringBuilder sb = new StringBuilder();
		final Formatter formatter = new Formatter(sb);
		// The template takes the session key and book id in that order, so its first two format
		// specifiers must match.
		formatter.format(mURL, sessionKey, book_id);
		formatter.close();

		String url = sb.toString();

		// Optional pairs are appended only when non-empty: chapter_id "3" with empty lang and type
		// gives the formatted URL plus "&chapter_id=3". isEmpty is called on each field, so none
		// may be null.
		if (!chapter_id.isEmpty()) {
			url += "&chapter_id=" + chapter_id;
		}

		if (!lang.isEmpty()) {
			url += "&lang=" + lang;
		}

		if (!type.isEmpty()) {
			url += "&type=" + type;
		}
		return url;
	}

	public boolean executeHttp() throws Exception {
		super.execute();
		return isRequestSuccess;
	}

	@Override
	protected void onRequestFinished(InputStream result) {
		InputStream input = result;
		try {
			String response = null;
			// The body is unzipped only when the server marks it gzip; otherwise the raw stream is
			// read as UTF-8 text.
			if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
				input = new GZIPInputStream(result);
			}
			response = IOUtils.toString(input, "UTF-8");
			try {
				// Parse the data with JSON
				JSONObject json = new JSONObject(response);
				// The text goes through JSONObject first, so malformed JSON fails with
				// JSONException before Gson runs. A null result or a nonzero result code is thrown
				// and reported by the outer catch.
				ServerTtsLink result2 = new Gson().fromJson(json.toString(), ServerTtsLink.class);
				if (result2 == null || result2.getResultCode() != 0) {
					throw new Exception("Error ResultCode =null");
				}

				isRequestSuccess = true;
				// The result carries the requested book id alongside the server data before it is
				// handed to onSuccess.
				result2.setBookId(book_id);
				onSuccess(result2);
			} catch (JSONException e) {
				e.printStackTrace();
				onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, null, e.getMessage()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, null, e.getMessage()));
		} finally {
			// Only a GZIPInputStream created in this method is closed here; a plain result stream
			// is not closed here.
			if (input instanceof GZIPInputStream) {
				IOUtils.closeQuietly(input);
			}
		}
	}

	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		super.onRequestFail(error);
		LogUtil.d("###", "GetSummaryRequest onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
	}

	@Override
	public Request clone() {
		// The copy is rebuilt from the stored fields with the same id, so it requests the same URL
		// but starts with isRequestSuccess false.
		GetTtsAudioRequestParam param = new GetTtsAudioRequestParam(sessionKey, book_id, chapter_id, lang, type);
		return new GetTtsAudioRequest(getId(), param);
	}
}
