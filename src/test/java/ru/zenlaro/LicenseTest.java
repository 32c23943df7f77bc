/*
 * Checks the licence screen reached from FirstScreen on a fresh run and the variant opened from
 * settings. On first run, the Accept button stays disabled until the WebView reports full
 * progress; accepting stores the choice in the app's preferences and opens the tabs on the movies
 * list. The settings variant, opened with the com.cinema.settings extra after start-up, shows the
 * licence title and an options menu instead of the button.
 */
package ru.zenlaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.cinema.LicenseActivity;
import com.cinema.TabbedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence text, Accept, and the settings variant. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
	private Host host;
	/**
	 * Read after each test's actions to see what the licence screen stored.
	 */
	private SharedPreferences settings;

	@Before
	public void setUp() throws Exception {
		host = Host.start();
		Context app = RuntimeEnvironment.getApplication();
		settings = app.getSharedPreferences(app.getString(R.string.app_preferences), Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void acceptAfterLoadingStoresChoiceAndOpensTabs() {
		// The preferences start without the accepted flag, so FirstScreen leads to the licence.
		LicenseActivity licence = Host.next(Robolectric.buildActivity(FirstScreen.class).setup().get());
		Host.waitFor(() -> licence.findViewById(R.id.textLicense) != null);
		WebView page = licence.findViewById(R.id.textLicense);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Лицензионное соглашение"));
		Button accept = licence.findViewById(R.id.accept);
		// Accept is disabled while the page is still loading.
		assertFalse(accept.isEnabled());

		// Reporting progress 100 through the page's chrome client stands for a finished load and
		// enables Accept.
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		assertTrue(accept.isEnabled());
		accept.performClick();
		assertFalse(settings.getBoolean("show_license_Boolean", true));
		TabbedActivity tabs = Host.next(licence);
		// The tabs open on the list whose com.cinema.url extra is movies.
		assertEquals("movies", tabs.getLocalActivityManager().getCurrentActivity().getIntent().getStringExtra("com.cinema.url"));
	}

	@Test
	public void settingsVariantShowsTitleWithoutAccept() {
		settings.edit().putBoolean("show_license_Boolean", false).commit();
		// Start-up runs through FirstScreen to the tabs before the licence is opened on its own.
		Host.next(Robolectric.buildActivity(FirstScreen.class).setup().get());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LicenseActivity.class).putExtra("com.cinema.settings", true);
		LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
		Host.waitFor(() -> licence.findViewById(R.id.textLicense) != null);
		assertEquals(licence.getString(R.string.eula_title), ((TextView) licence.findViewById(R.id.title)).getText().toString());
		// In the settings variant there is no Accept button, and an options menu is built instead.
		assertNull(licence.findViewById(R.id.accept));
		assertTrue(shadowOf(licence).getOptionsMenu().size() > 0);
	}
}
