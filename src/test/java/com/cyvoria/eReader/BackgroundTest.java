package com.cyvoria.eReader;

import static com.cyvoria.eReader.StartApp.until;
import static com.cyvoria.eReader.StartApp.webLogin;
import static com.cyvoria.eReader.StartApp.idle;
import static com.cyvoria.eReader.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.BackgroundService;
import com.cyvoria.eReader.manager.db.BookDBManager;
import java.time.Duration;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** What runs in the background: the start suggests the store's newer version; the eight-hour alarm updates the book list. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	@BeforeClass
	public static void device() throws Exception {
		StartApp.device();
	}

	/** The system runs the service the app started (BackgroundService) and, eight hours on, its alarm goes off. */
	static void bookListAlarmGoesOff() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent service = null;
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(BackgroundService.class.getName())) service = i;
		}
		if (service != null) Robolectric.buildService(BackgroundService.class, service).create();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(8 * 60 * 60 * 1000L, alarm.interval);
		alarm.operation.send();
		idle(Duration.ofSeconds(1));
	}

	@Test
	public void alarmUpdatesTheBookListWithANewPackage() throws Exception {
		backend.BackendStandIn.publish(9.9f); // the store has a newer version: the first start fetches it (on its own thread), the next suggests it on a panel, 稍後提醒 beside 前往更新 under its message
		launch(Duration.ofSeconds(20), true);
		assertTrue(until(() -> com.cyvoria.eReader.business.logic.PersonalLogic.getInstance().getLatestVersion() == 9.9f));
		Activity main = launch(Duration.ofSeconds(20), true);
		Dialog update = null; // the last start's
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView message = d.isShowing() ? d.findViewById(R.id.custom_alert_title) : null;
			if (message != null && message.getText().toString().contains("v9.9.0 上架囉")) update = d;
		}
		assertNotNull(update);
		assertTrue(AccountLoginTest.alertPanel(update).containsAll(List.of("稍後提醒", "前往更新")));
		AccountLoginTest.press(update.findViewById(R.id.custom_button_cancel)); // a touch on 稍後提醒 closes it, the home stays
		assertTrue(!update.isShowing() && !main.isFinishing());
		webLogin(main, "reader@test.example", "reader-pass");
		String user = SystemManager.getInstance().getCurrentUser();
		assertTrue(until(() -> com.cyvoria.eReader.business.logic.BookLogic.getInstance().getBookInfo(user, "900202") != null));
		assertFalse(BookDBManager.getInst().isAvailablePKG(user, "PKG_B"));

		backend.BackendStandIn.rent("reader@test.example", "PKG_B", "free", 30); // rented on the web store meanwhile
		bookListAlarmGoesOff();
		assertTrue(until(() -> BookDBManager.getInst().isAvailablePKG(user, "PKG_B")));
	}

}
