/*
 * Inserts package rows for the current user through the content provider and checks
 * BookDBManager's verdicts. A single "free" row leaves the user unpaid and trial, with no one
 * signed in. A second "paid" row makes the same user paid, while an id with no rows stays unpaid.
 */
package com.cyvoria.eReader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Paid and trial users as decided from the stored package rows. */
@RunWith(RobolectricTestRunner.class)
public class PaidUserTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	@Test
	public void paidOnlyWithAPaidPackageAndGuestIsTrial() {
		String user = SystemManager.getInstance().getCurrentUser();
		BookDBManager db = BookDBManager.getInst();
		ContentValues pkg = new ContentValues();
		pkg.put("userId", user);
		pkg.put("packageId", "PKG_A");
		pkg.put("item_type", "free");
		RuntimeEnvironment.getApplication().getContentResolver().insert(BookDBProvider.URI_UserPKG, pkg);
		assertFalse(db.isPaidUser(user));
		assertTrue(db.isTrialUser(user)); // not logged in
		// The same ContentValues is reused, so the second row keeps this userId and only packageId
		// and item_type change.
		pkg.put("packageId", "PKG_B");
		pkg.put("item_type", "paid");
		RuntimeEnvironment.getApplication().getContentResolver().insert(BookDBProvider.URI_UserPKG, pkg);
		assertTrue(db.isPaidUser(user));
		assertFalse(db.isPaidUser("someone else"));
	}
}
