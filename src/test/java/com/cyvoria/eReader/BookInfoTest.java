package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.launch;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import java.time.Duration;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A catalogue book's info page shows its title and author. */
@RunWith(RobolectricTestRunner.class)
public class BookInfoTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void bookInfoShowsTitleAndAuthor() throws InterruptedException {
		Activity main = launch(Duration.ofSeconds(20), true);
		BookShelfLogic.getInstance().openBookInfo("900201", main, BookLogic.BookSelfType.Cloud, false, "", "", "");
		Activity info = StartApp.start(shadowOf(main).getNextStartedActivity());
		List<String> texts = null;
		for (int i = 0; i < 100 && !(texts = StartApp.texts(info)).contains("河邊歌謠"); i++) { // book info comes on the request thread
			idle(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		assertTrue(texts.toString(), texts.contains("河邊歌謠"));
		info.findViewById(R.id.rl_description).performClick(); // the author shows with the description
		idle(Duration.ofSeconds(1));
		texts = StartApp.texts(info);
		assertTrue(texts.toString(), texts.contains("Wu Cai"));
	}
}
