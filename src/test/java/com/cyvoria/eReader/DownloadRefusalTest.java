package com.cyvoria.eReader;

import static org.junit.Assert.assertEquals;

import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic.DownloadErrorType;
import com.cyvoria.eReader.manager.SystemManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A whole-book download the server refuses with {"resultCode":"1"} (not ordered) ends as an order failure. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRefusalTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void notOrderedBookIsRefused() throws Exception {
		List<String> errors = new ArrayList<>();
		DownloadLogic logic = DownloadLogic.getInstance();
		logic.registerDownloadingListener(new DownloadLogic.DownloadingListener() {
			@Override
			public void onDownloadError(String bookId, String chapter, int pageNo, DownloadErrorType type) {
				errors.add(bookId + ":" + type);
			}
		});
		logic.startDownload(SystemManager.getInstance().getCurrentUser(), "900202", 0, null); // guest, no package
		StartApp.until(() -> !errors.isEmpty()); // the server's refusal comes back off the main thread
		assertEquals(List.of("900202:" + DownloadErrorType.ERROR_ORDER_FAIL), errors);
		assertEquals(false, logic.isBookDownloaded("900202"));
	}
}
