package com.cyvoria.eReader;

import static com.cyvoria.eReader.MemberJoinsTest.*;
import static com.cyvoria.eReader.StartApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A member taps the description on the info page of a book bought outright (no package): the description shows. */
@RunWith(RobolectricTestRunner.class)
public class BoughtBookDescriptionTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void descriptionOfABoughtBookShows() throws InterruptedException {
		loggedIn(); // reader@test.example owns 900202
		Activity info = follow(new Intent(Intent.ACTION_VIEW, Uri.parse("hamibook://bookinfo/900202")), SeriesBookInfoActivityV5.class);
		assertTrue(info.getClass().getName(), info instanceof SeriesBookInfoActivityV5);
		idle(Duration.ofSeconds(3));
		info.findViewById(R.id.rl_description).performClick();
		idle(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, info.findViewById(R.id.description_out_container).getVisibility());
	}
}
