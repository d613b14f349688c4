package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.until;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.manager.SystemManager;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A family account's member (family F100, with PKG_A) taps a rented book on the shelf: the family check lets it open in its reader, as for any member. */
@RunWith(RobolectricTestRunner.class)
public class FamilyMemberTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void familyMemberOpensARentedBook() throws Exception {
		MainActivityV5 main = StartApp.loginAs("member@test.example", "member-pass");
		assertTrue(until(() -> BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), "900101") != null));
		DownloadLogic.getInstance().startDownload(SystemManager.getInstance().getCurrentUser(), "900101");
		assertTrue(until(() -> DownloadLogic.getInstance().isBookDownloaded("900101")));
		main.findViewById(R.id.main_footer_shelf_btn).performClick();
		idle(Duration.ofSeconds(3));
		RecyclerView list = main.findViewById(R.id.rvBook); // laid out at a phone's size (the placeholder header leaves it no height)
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 800);
		View cell = null;
		for (int i = 0; i < list.getChildCount() && cell == null; i++) {
			if (list.getChildAt(i).hasOnClickListeners()) cell = list.getChildAt(i); // the book's cell (header cells are blank)
		}
		assertNotNull(cell);
		while (shadowOf(main).getNextStartedActivity() != null) ; // what the login started before
		cell.performClick();
		idle(Duration.ofSeconds(3));
		Intent reader = shadowOf(main).getNextStartedActivity();
		assertNotNull(reader);
		assertTrue(String.valueOf(reader), reader.getComponent().getClassName().endsWith("ReaderActivity"));
	}
}
