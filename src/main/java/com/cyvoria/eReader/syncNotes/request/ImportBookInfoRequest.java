/*
 * Uploads a book's metadata to PIS as an update (PUT) when the book info already has a server id,
 * or as an insert (POST) otherwise. The constructor turns the book info into form entities and an
 * optional cover file. After a successful POST, the response is parsed with Gson and the returned
 * id is stored in the book database under the book's SHA-1.
 */
package com.cyvoria.eReader.syncNotes.request;

import com.cyvoria.eReader.book.data.BookInfoForPostPisData;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.ServerBookImportBookInfo;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class ImportBookInfoRequest extends PISRequest {

	/**
	 * Kept so the response handler can use the uploaded book's SHA-1.
	 */
	private BookInfoForPostPisData mBookInfo;
	private final String TAG = "ImportBookInfoRequest";
	/**
	 * true 为修改 PUT false 为插入 POST
	 */
	private boolean mIsPutRequest = false;

	public ImportBookInfoRequest(final String account,final long userId, final String url,final BookInfoForPostPisData bookInfo) {
		// The account string becomes the Pis-Acct header, and the numeric user id goes on to
		// HttpRequest.
		super(account,userId,url);

		SystemManager.dbgLog("DeBug", "ImportBookInfoRequest ImportBookInfoRequest url = " + url);
		mBookInfo = bookInfo;

		String bookInfoId = bookInfo.getBookInfoId();
		// A null or empty id keeps the POST method that PISRequest sets.
		if (bookInfoId != null && !"".equals(bookInfoId)) {
			setRequestMethod(RequestType.PUT);
			mIsPutRequest = true;
		}

		//skip addEntity if content info incomplete.
		if (mIsPutRequest
				|| (bookInfo.getSha1() != null && !bookInfo.getSha1().equals("") &&
				bookInfo.getFormat() != -1 &&
				(bookInfo.getSize() != null &&
						!bookInfo.getSize().equals("")) )) {

			// An update carries only a title plus the optional fields below, while an insert also
			// needs sha1, format and size, which the condition above has already checked.
			if (mIsPutRequest) {
				if (bookInfo.getBookName() != null) {
					addEntity("title","{\"original\":\"" + bookInfo.getBookName() + "\"}");
				}
			} else {
				addEntity("sha1",bookInfo.getSha1());
				addEntity("format",String.valueOf(bookInfo.getFormat()));
				addEntity("size",bookInfo.getSize());
				addEntity("title","{\"original\":\"" + bookInfo.getBookName() + "\"}");
			}

			if (bookInfo.getAuthor() != null) {
				addEntity("author",bookInfo.getAuthor());
			}

			if (bookInfo.getDescription() != null) {
				addEntity("description",bookInfo.getDescription());
			}

			if (bookInfo.getPublicationDate() != null) {
				try {
					// A numeric string such as "1600000000" is sent as "1600000000000", while a
					// non-numeric one throws and the field is left out.
					long publishDate = Long.valueOf(bookInfo.getPublicationDate()).longValue() * 1000;
					addEntity("publicationDate",String.valueOf(publishDate));
				} catch (Exception e) {
				}
			}

			if (bookInfo.getDirection() != -1) {
				addEntity("direction",String.valueOf(bookInfo.getDirection()));
			}

			if (bookInfo.getCoverPath() != null) {
				String path =  bookInfo.getCoverPath().replace("file://","");
				File file = new File(path);
				if(file.exists()){
					addFileEntity("frontCover",path);
				}else{
					SystemManager.dbgLog("DeBug", "Cover file is not exists");
				}
			}
		}
	}

	@Override
	protected void onRequestFinished(InputStream input) {
		super.onRequestFinished(input);

		try {
			// The stream is read once into a string so it can be logged and then re-wrapped for
			// Gson.
			String contentString = LogSystemManager.InputStreamTOString(input);
			SystemManager.dbgLog("DeBug", TAG + " onRequestFinished contentString = " + contentString);

			if (mType == RequestType.POST) {
				Gson gson = new Gson();
				InputStreamReader reader = new InputStreamReader(LogSystemManager.StringTOInputStream(contentString));
				ServerBookImportBookInfo responseInfoObj = gson
						.fromJson(reader, ServerBookImportBookInfo.class);

				if (responseInfoObj != null && responseInfoObj.id != null
						&& !responseInfoObj.id.equals("")) {
					BookDBManager.getInst().updateBookDetailBookSource(mBookInfo.getSha1(), responseInfoObj.id);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		super.onRequestFail(error);

		if (error != null) {
			int responseCode = error.getResponseCode();
			SystemManager.dbgLog("DeBug", TAG + " onRequestFail error = " + responseCode);
		}
	}

}
