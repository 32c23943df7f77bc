package ru.zenlaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

import stubs.CinemaServer;
import stubs.PaymentsServer;

/**
 * The host's part of a run: starts the service replacements from stubs/ on the ports the app's
 * settings name, runs the main looper while background work finishes, and starts the activities
 * that the app asks Android to start.
 */
public class Host {
	public static final Path STUBS = Paths.get("stubs");

	public CinemaServer cinema;
	public PaymentsServer payments;

	/** Starts both services, the cinema service on the data file as it is. */
	public static Host start() throws Exception {
		return start(data());
	}

	public static Host start(JsonObject data) throws Exception {
		Host host = new Host();
		host.cinema = new CinemaServer(port(R.string.cinema_service_url), data, STUBS.resolve("trailer.mp4"));
		host.payments = new PaymentsServer(port(R.string.payments_service_url));
		host.cinema.start();
		host.payments.start();
		return host;
	}

	public static JsonObject data() throws Exception {
		return JsonParser.parseString(Files.readString(STUBS.resolve("cinema-data.json"))).getAsJsonObject();
	}

	static int port(int urlResource) {
		Application app = RuntimeEnvironment.getApplication();
		return Uri.parse(app.getString(urlResource)).getPort();
	}

	/** Stops the services and closes the app's database helper, as the app does when its last user goes. */
	public void stop() {
		// Work the app started must not run on into the next test.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		try {
			waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
		} finally {
			if (cinema != null) cinema.stop();
			if (payments != null) payments.stop();
			try {
				while (true) OpenHelperManager.releaseHelper();
			} catch (IllegalStateException closed) {
				// the helper is closed; the next user opens a fresh one
			}
			// A new process starts without the factories that classes loaded in this one set.
			OpenHelperManager.setOpenHelperFactory(null);
		}
	}

	/** Starts the program from FirstScreen with the licence already accepted, and gives the tabs it opens. */
	public static com.cinema.TabbedActivity openTabs() {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(app.getString(R.string.app_preferences), Application.MODE_PRIVATE)
				.edit().putBoolean("show_license_Boolean", false).commit();
		return next(Robolectric.buildActivity(FirstScreen.class).setup().get());
	}

	/** The device's last known GPS position, as the location service would give it. */
	public static void placeUser(double latitude, double longitude) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/** Runs the main looper until the condition holds, while tasks and service threads work. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (condition.call()) return;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets background work settle for a while without a condition. */
	public static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the activity until what it shows stays the same for a second. */
	public static void settle(Activity activity) {
		List<String> last = null;
		int same = 0;
		while (same < 4) {
			idle(250);
			List<String> now = texts(activity.getWindow().getDecorView());
			same = now.equals(last) ? same + 1 : 0;
			last = now;
		}
	}

	/** Waits for the activity to start another one, then starts it as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return (T) launch(started[0]);
	}

	public static Activity launch(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the services the app asked to start, as Android would: created, then given the command. */
	public static List<Service> runServices() {
		List<Service> services = new ArrayList<Service>();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
				services.add(controller.get());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		return services;
	}

	/** The texts the view shows: visible text views and what web views were given. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof WebView) {
			ShadowWebView.LoadDataWithBaseURL withBase = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
			ShadowWebView.LoadData data = shadowOf((WebView) view).getLastLoadData();
			if (withBase != null) texts.add(withBase.data);
			else if (data != null) texts.add(data.data);
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) texts.add(text.toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
		}
	}
}
