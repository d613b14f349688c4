/*
 * Refreshes the stored article package for one banner: a GET with banner_id in the URL and no
 * token headers or cookies. A reply whose code is "200" replaces the user's saved rows for that
 * banner, deleted through BookDBManager and then rewritten by
 * SyncDataLogic.parseBannerArticlePackage, and the parsed object goes to onSuccess. Every other
 * outcome is sent to onFail.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerBannerArticlePackage;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * 重新同步文章封面列表
 */
public class GetBannerArticlePackageRequestV5 extends FeedRequest {

	private String  userId;
    private String banner_id;
	
	/**
	 * Uses the base constructor without a FeedAccept value, and adds no token headers or cookies.
	 */
	public GetBannerArticlePackageRequestV5(long id, String  userId,String banner_id) {
		super(id, FeedApiURL.GetBannerPackageV5());
        this.userId = userId;
        this.banner_id = banner_id;
        setRequestMethod(HttpRequest.RequestType.GET);
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		Formatter format = new Formatter(sb);
		// Only banner_id is sent; userId is used just for the database delete and the parse.
		format.format(mURL, banner_id);
		format.close();
		return sb.toString();
	}

	@Override
	protected void onRequestFinished(InputStream inputStream) {
		InputStreamReader dr = null;
		try
		{
			boolean zipped = "gzip".equals(urlConnection.getHeaderField("Content-Encoding"));
			
			InputStream is = inputStream;
			if(zipped)
				is = new GZIPInputStream(inputStream);
			Gson gson = new Gson();
			dr = new InputStreamReader(is);
			ServerBannerArticlePackage sbap = gson.fromJson(dr, ServerBannerArticlePackage.class);
			// The code is compared as the string "200"; a null code makes equals throw, which also
			// ends in onFail.
			if (sbap != null && sbap.getCode().equals(String.valueOf(200))) {
                //删除之前的记录
                BookDBManager.getInst().deleteBannerArticlePackageByBannerId(userId,banner_id);
				// Runs after the delete, so if parsing throws, that banner's old rows are already
				// gone and onFail is called.
				SyncDataLogic.getInstance().parseBannerArticlePackage(sbap,userId);
			} else {
				throw new Exception("Error ResultCode =null");
			}
			// Reached only when the branch above did not throw.
			onSuccess(sbap);
		}
		catch (Exception e)
		{
            e.printStackTrace();
            // This RequestError form takes null as its third argument, unlike the three-argument
            // form used in the other requests.
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, null, e.getMessage() ));

		}
		finally
		{
			if (dr != null) {
				// Closing the reader also closes the gzip wrapper and the raw stream; a close
				// error is dropped.
				try { dr.close(); } catch (IOException ignored) { }
			}
		}
	}

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        LogUtil.d("###", "GetBannerArticlePackageRequestV5 onRequestFail:" +
                error.getErrorCode() + " msg:" + error.getErrorMsg());
    }

    @Override
    public Request clone() {
        return new GetBannerArticlePackageRequestV5(getId(), userId,banner_id);
    }
}
