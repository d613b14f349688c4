package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.fragment.ImportBookCommentFragment;
import com.cyvoria.eReader.fragment.bookshelf.ImportBookShelfFragmentV5;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Import shelf, picked in the shelf's drop-down, opens with its first-import tips and its import button. */
@RunWith(RobolectricTestRunner.class)
public class ImportShelfTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void importShelfOpensWithItsTipsAndImportButton() throws InterruptedException {
		MainActivityV5 main = (MainActivityV5) launch(Duration.ofSeconds(15), true);
		main.findViewById(R.id.main_footer_shelf_btn).performClick();
		idle(Duration.ofSeconds(2));
		main.findViewById(R.id.main_header_title_layout).performClick(); // the shelf drop-down
		idle(Duration.ofSeconds(1));
		ListView shelves = main.findViewById(R.id.shelf_list_view);
		int position = -1;
		for (int i = 0; i < shelves.getAdapter().getCount(); i++) {
			if (main.getString(R.string.bookshelf_type_import).equals(((BookShelfTabItem) shelves.getAdapter().getItem(i)).typeName)) position = i;
		}
		shelves.performItemClick(shelves.getAdapter().getView(position, null, shelves), position, position);
		idle(Duration.ofSeconds(2));

		ImportBookShelfFragmentV5 shelf = null;
		ImportBookCommentFragment tips = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof ImportBookCommentFragment && f.isResumed()) tips = (ImportBookCommentFragment) f;
			for (Fragment c : f.isAdded() ? f.getChildFragmentManager().getFragments() : java.util.List.<Fragment>of()) {
				if (c instanceof ImportBookShelfFragmentV5 && c.isResumed()) shelf = (ImportBookShelfFragmentV5) c;
			}
		}
		assertTrue("import shelf shown", shelf != null && shelf.getView().isShown());
		assertTrue("first-import tips shown", tips != null && tips.getView().isShown());
		Button ok = tips.getView().findViewById(R.id.btn_import_book_ok);
		assertTrue(ok.getText().length() > 0);
		ok.performClick();
		idle(Duration.ofSeconds(1));
		assertFalse(tips.isAdded());

		View importButton = shelf.getView().findViewById(R.id.btn_import);
		assertTrue(importButton.isShown() && importButton.getWidth() > 0);
		Thread.sleep(1000); // the shelf ignores taps in its first second
		importButton.performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
	}
}
