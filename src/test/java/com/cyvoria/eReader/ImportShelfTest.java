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
		StartApp.pickShelf(main, R.string.bookshelf_type_import);
		ImportBookShelfFragmentV5 shelf = ImportReads.resumed(main.getSupportFragmentManager(), ImportBookShelfFragmentV5.class);
		ImportBookCommentFragment tips = ImportReads.resumed(main.getSupportFragmentManager(), ImportBookCommentFragment.class);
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
