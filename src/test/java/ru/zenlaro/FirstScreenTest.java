/*
 * Checks FirstScreen's start-up routing: it registers with the cinema and payments stubs, storing
 * their licence URLs, the default city and the support phone in the app's preferences. It then
 * opens the licence, goes straight to the tabs once the licence is accepted, or first shows an
 * update dialog when the stub data reports a newer version. Each test starts its own Host, with
 * edited stub data where needed, and one test builds a Host with no services to reach the error
 * dialog. Progress is checked through Host.waitFor and the intents Robolectric records.
 */
package ru.zenlaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.cinema.LicenseActivity;
import com.cinema.TabbedActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Registration with both services, then the licence, the tabs or the update dialog. */
@RunWith(RobolectricTestRunner.class)
public class FirstScreenTest {
	private Host host;

	@After
	public void tearDown() {
		// A test may leave host unset or unstarted, and stop itself skips whichever server is
		// null.
		if (host != null) host.stop();
	}

	private SharedPreferences settings() {
		Context app = RuntimeEnvironment.getApplication();
		// The same preferences file the app uses, named by its string resource.
		return app.getSharedPreferences(app.getString(R.string.app_preferences), Context.MODE_PRIVATE);
	}

	@Test
	public void firstRunRegistersAndOpensLicence() throws Exception {
		host = Host.start();
		FirstScreen screen = Robolectric.buildActivity(FirstScreen.class).setup().get();
		// Host.next waits for FirstScreen to start an activity and then builds it as Android
		// would.
		LicenseActivity licence = Host.next(screen);
		assertFalse(licence.getIntent().getBooleanExtra("com.cinema.ruru", true));
		SharedPreferences settings = settings();
		// Each licence URL points at its own stub service, on the port taken from that service's
		// URL resource.
		assertEquals("http://127.0.0.1:18080/api/v1/eula", settings.getString("license_URL", null));
		assertEquals("http://127.0.0.1:18081/api/v1/eula", settings.getString("payments_license_URL", null));
		assertEquals(1, settings.getInt("city", 0));
		assertEquals("Москва", settings.getString("city_name", null));
		assertEquals("+7 800 555-00-00", settings.getString("supportPhone", null));
	}

	@Test
	public void acceptedLicenceGoesStraightToTabs() throws Exception {
		host = Host.start();
		// The accepted flag is stored before FirstScreen is built, so registration leads straight
		// to the tabs.
		settings().edit().putBoolean("show_license_Boolean", false).commit();
		FirstScreen screen = Robolectric.buildActivity(FirstScreen.class).setup().get();
		// peekNextStartedActivity leaves the intent in place for the getNextStartedActivity call
		// that follows.
		Host.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(TabbedActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newerMandatoryVersionShowsUpdateDialog() throws Exception {
		com.google.gson.JsonObject data = Host.data();
		// The stub data is edited before the services start: version 5 marked mandatory brings the
		// mandatory-update message.
		data.getAsJsonObject("app").addProperty("version", 5);
		data.getAsJsonObject("app").addProperty("mandatory", true);
		host = Host.start(data);
		FirstScreen screen = Robolectric.buildActivity(FirstScreen.class).setup().get();
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.mandatoryAppUpdateMsg), shadowOf(dialog).getMessage().toString());
		// Declining a mandatory update finishes the screen without starting any activity.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.waitFor(screen::isFinishing);
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void declinedOptionalUpdateGoesOnToLicence() throws Exception {
		com.google.gson.JsonObject data = Host.data();
		// Version 2 without the mandatory flag brings the optional message, and declining it
		// carries on to the licence.
		data.getAsJsonObject("app").addProperty("version", 2);
		host = Host.start(data);
		FirstScreen screen = Robolectric.buildActivity(FirstScreen.class).setup().get();
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.appUpdateMsg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(LicenseActivity.class, Host.next(screen).getClass());
	}

	@Test
	public void unreachableCinemaServiceShowsError() throws Exception {
		// The services are never started, so nothing answers on the cinema port and FirstScreen
		// shows the no-connection message.
		host = new Host();
		FirstScreen screen = Robolectric.buildActivity(FirstScreen.class).setup().get();
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertEquals(screen.getString(R.string.error_no_internet_connection), shadowOf(dialog).getMessage().toString());
	}
}
