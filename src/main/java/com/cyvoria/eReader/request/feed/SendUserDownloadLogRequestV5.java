/*
 * Sends a GET that logs a book download. The constructor copies the user, book, session, package,
 * rent, type and category values and URL-encodes the user agent. getUrl fills the FeedApiURL
 * pattern and then appends the package, rent, type and third-party user name parts.
 * onRequestFinished treats result code "0" as success and sets the flag that executeHttp returns.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.data.UserDownloadLogRequestParam;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerUserDownloadLog;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class SendUserDownloadLogRequestV5 extends FeedRequest {
	
	private String userId;
	private String sessionId;
	private String bookId;
	private String userAgent; 
	private String pkgid;
	private String rent;
	private int type = 0;
	private String cat_id = "";
	private boolean isRequestSuccess;
	
	public SendUserDownloadLogRequestV5(long taskID, UserDownloadLogRequestParam param) {
		super(taskID, FeedApiURL.SendUserDownloadLog(), FeedAccept.FEED_ACCEPT_V1);
		
		userId = param.getUserId();
		bookId = param.getBookId();
		sessionId = param.getSessionId();
		pkgid = param.getPkgid();
		rent = param.getRent();
		type = param.getType();
		cat_id = param.getCat_id();
		// pkgid must be non-null. Any value without the "&pkgid=" marker becomes the bare marker.
		if(!pkgid.contains("&pkgid=")){
			pkgid="&pkgid=";
		}
		// Seven is the length of "&pkgid=", so this checks the text after the first seven
		// characters: "&pkgid=PKG_1" is kept, and "&pkgid=123" is reset to "&pkgid=".
		if(pkgid.length() > 7 && !pkgid.substring(7).toLowerCase().contains("pkg")){
			pkgid="&pkgid=";
		}
		try {
			// If encoding throws, userAgent stays null and the formatter writes it as the text
			// "null".
			userAgent = URLEncoder.encode(SystemManager.getInstance().getUserAgent(), "UTF-8");
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		setRequestMethod(HttpRequest.RequestType.GET);
	}
	
	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		StringBuilder out = new StringBuilder();
		Formatter formatter = new Formatter(out);
		// The arguments are positional: user id, book id, encoded user agent, session id, category
		// id, in that order.
		formatter.format(mURL, userId, bookId, userAgent, sessionId, cat_id);
		formatter.close();
		String url =  out.toString();
		// After the constructor, pkgid is at least "&pkgid=", so that marker is always appended.
		// rent is appended exactly as given.
		if(pkgid!=null && pkgid.length()>0){
			url = url + pkgid ;
		}
		if(rent!=null && rent.length()>0){
			url = url + rent ;
		}
		// With type 0 the URL ends in "&pkgid=&type=0" when no package id and no rent were kept.
		url = url+"&type="+type;
		
		String lbsLoginUsr = UserPreferencesManager.getInstance().getLBSLoginTPUUsername();
		if(lbsLoginUsr!=null && !lbsLoginUsr.isEmpty()){
			// The name is appended as stored, without URL encoding.
			url = url+"&third_party_user_name="+lbsLoginUsr;
		}
		
		return url;
	}

	public boolean executeHttp() throws Exception {
		super.execute();
		return isRequestSuccess;
	}
	
	@Override
	protected void onRequestFinished(InputStream responseStream) {
		InputStream inputStream = responseStream;
		try {
			// check if the data is gzipped
			if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
				inputStream = new GZIPInputStream(responseStream);
			}
			
			ServerUserDownloadLog LogResult= new Gson().fromJson(
					new InputStreamReader(inputStream), ServerUserDownloadLog.class);
		
			if (LogResult != null) {
				// A missing resultCode throws NullPointerException, which the catch turns into
				// onFail like any other code.
				if (LogResult.resultCode.equals("0") ){
					isRequestSuccess = true;
					onSuccess(LogResult);
				} else {
					throw new Exception("Error resultCode = " + LogResult.resultCode);
				}
			} else {
				throw new Exception("Json Null Error");
			}
		} catch (Exception e) {
			e.printStackTrace();
			RequestError requestError = new RequestError(
					RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage());
			onFail(requestError);
		} finally {
			if (inputStream instanceof GZIPInputStream) {
				FileUtil.safeClose(inputStream);
			}
		}
	}
	
	
	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		super.onRequestFail(error);
		LogUtil.d("###","SendUserDownloadLogRequestV5 onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
	}

	@Override
	public Request clone() {
		// The normalized pkgid passes both constructor checks again, so the copy builds the same
		// URL.
		UserDownloadLogRequestParam param = new UserDownloadLogRequestParam(userId, bookId, sessionId, pkgid, rent, type, cat_id);
		return new SendUserDownloadLogRequestV5(getId(), param);
	}
}
