/*
 * Checks that opening a book in the reader is visible from the main screens. The test imports and
 * opens an EPUB, then reads the reader's open state back two ways: through PersonalLogic's on/off
 * flag, and through the reader type that KVStore holds under a key prefixed with the current user.
 */
package com.cyvoria.eReader;

import static com.cyvoria.eReader.ImportReads.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.KVStore;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reader (its own process) tells the main screens through KVStore and KVProvider that it is open, and as which reader. */
@RunWith(RobolectricTestRunner.class)
public class ReaderStateStoreTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void openReaderIsSeenThroughTheStore() throws Exception {
		// The flag must start off, so the later true comes from opening the book and not from an
		// earlier test.
		assertFalse(PersonalLogic.getInstance().getReaderOnOffStatus());
		Activity reader = importAndOpen("two.epub", epub(false), 0);
		assertTrue(reader instanceof NewEpubReaderActivity);
		assertTrue(PersonalLogic.getInstance().getReaderOnOffStatus());
		String user = SystemManager.getInstance().getCurrentUser();
		// The default of -1 makes a missing entry fail the check instead of passing as type 0.
		assertEquals(0, KVStore.getInt(RuntimeEnvironment.getApplication(), user + "readerOpenedType", -1));
	}
}
