/*
 * Fetches one book's details synchronously and reports success as a boolean instead of
 * broadcasting events. getBookInfo builds the feed URL from device and bookId and sends a GET that
 * accepts gzip, using headers from this class's own static setFeedHeader. It parses the body into
 * ServerBookInfos and stores it through SyncDataLogic only when the server result code is "0". The
 * header values come from static constants, one of which is read from app resources when the class
 * initialises.
 */
package com.cyvoria.eReader.manager.communication;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.server.data.ServerBookInfos;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;

public class GetBookInfo_hb4 {

	/**
	 * Returns true only for a 200 response whose result code is "0"; any other status, any other
	 * code or any exception returns false, and that includes a null parse result or a null result
	 * code.
	 */
	public boolean getBookInfo(String device, String bookId, String userId) 
	{
		boolean isGetBookInfoSuccess = false;
		
		try 
		{
			StringBuilder sb = new StringBuilder () ;
			Formatter formatter = new Formatter(sb) ;
			
			formatter.format(FeedApiURL.GetBookInfoUrl(), device, bookId);

			formatter.close() ;

			String targetURL = sb.toString() ;

			HttpClient client = HttpClientHelper.getHttpClient() ;
			HttpGet httpRequest = new HttpGet( targetURL ) ;
			
			// HttpConnectionParams.SO_TIMEOUT and CONNECTION_TIMEOUT are the same keys the other
			// request classes set by literal string, here each set to 60000 ms.
			httpRequest.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, SOCKET_TIMEOUT) ;
			httpRequest.getParams().setIntParameter	(HttpConnectionParams.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT) ;
			httpRequest.getParams().setParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, true) ;
			httpRequest.addHeader("Accept-Encoding", "gzip") ;
			setFeedHeader(httpRequest, Request.FeedAccept.FEED_ACCEPT_V1);
			
			HttpResponse httpResponse = client.execute(httpRequest) ;

			if (httpResponse.getStatusLine().getStatusCode() == 200)
			{
				InputStream instream = httpResponse.getEntity().getContent();

				Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
				if (contentEncoding != null
						&& contentEncoding.getValue().contains("gzip")) {
					instream = new GZIPInputStream(instream);
				}

				String contentString;
				try {
					contentString = LogSystemManager
							.InputStreamTOString(instream);
				} finally {
					if (instream instanceof GZIPInputStream) {
						FileUtil.safeClose(instream);
					}
				}

				Gson gson = new Gson();
				Reader reader3 = new java.io.InputStreamReader(
						LogSystemManager.StringTOInputStream(contentString));

				ServerBookInfos serverBookInfos = gson.fromJson(reader3,
						ServerBookInfos.class);
				

				// Unlike GetBookInfo, data is stored only after the result code check passes; a
				// null serverBookInfos or a null code throws NullPointerException, which is caught
				// below and gives false.
				if (serverBookInfos.getResultCode().equals("0"))
				{
					SyncDataLogic.getInstance().parseBookInfos(serverBookInfos, userId) ;
					isGetBookInfoSuccess = true ;
				}
				else
					isGetBookInfoSuccess = false ;
			} 
			else 
				isGetBookInfoSuccess = false ;
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
			isGetBookInfoSuccess = false ;
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			isGetBookInfoSuccess = false ;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			isGetBookInfoSuccess = false ;
		}
		
		return isGetBookInfoSuccess ;
	}

	/**
	 * Any feedAccept other than FEED_ACCEPT_V2, including null, sends the v1 Accept value; the
	 * Vendor, Model and OsVer values are fetched from SystemManager on every call.
	 */
	protected static final void setFeedHeader(HttpRequestBase httpRequest,
			Request.FeedAccept feedAccept) {
		String value = ACCEPT_V1_VALUE;

		if (feedAccept != null && feedAccept == Request.FeedAccept.FEED_ACCEPT_V2) {
			value = ACCEPT_V2_VALUE;
		}

		httpRequest.addHeader(ACCEPT_NAME, value);
		httpRequest.addHeader(APP_NAME, APP_VALUE);
		httpRequest.addHeader(VER_NAME, VER_VALUE);
		httpRequest.addHeader(OS_NAME, OS_VALUE);
		httpRequest.addHeader(VENDOR_NAME, SystemManager.getInstance()
				.getBrand());
		httpRequest.addHeader(MODEL_NAME, SystemManager.getInstance()
				.getModel());
		httpRequest.addHeader(OS_VER_NAME, SystemManager.getInstance()
				.getOSVersion());

	}

	public static final String ACCEPT_NAME = "Accept";
	public static final String ACCEPT_V1_VALUE = "Application/json-v1";
	public static final String ACCEPT_V2_VALUE = "Application/json-v2";

	/**
	 * Read from app string resources during static initialisation, so HBApplication's context must
	 * be available by the first use of this class.
	 */
	protected static final String PIS_VER_VALUE = HBApplication.getAppContext().getString(R.string.preference_app_version);

	public static final String APP_NAME = "App";
	public static final String APP_VALUE = "HamiBook";

	public static final String VER_NAME = "Ver";
	/**
	 * Copies PIS_VER_VALUE during static initialisation; PIS_VER_VALUE must stay declared above
	 * this field, since static initialisers run in textual order.
	 */
	public static final String VER_VALUE = PIS_VER_VALUE;
	public static final String OS_NAME = "Os";
	public static final String OS_VALUE = "Android";

	public static final String VENDOR_NAME = "Vendor";

	public static final String MODEL_NAME = "Model";

	public static final String OS_VER_NAME = "OsVer";

	/**
	 * 60 * 1000 ms is 60 s, the same value as the literals in the other request classes.
	 */
	protected static final int CONNECTION_TIMEOUT = 60 * 1000;
	protected static final int SOCKET_TIMEOUT = 60 * 1000;

	protected static final String PIS_APP_VALUE = "HamiBook";

}
