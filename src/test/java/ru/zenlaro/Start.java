package ru.zenlaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): runs the program in its host, Robolectric. It starts the two
 * service replacements, launches FirstScreen as Android's launcher would, lets registration finish
 * and prints the screen the program reached.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		Host host = Host.start();
		try {
			FirstScreen first = Robolectric.buildActivity(FirstScreen.class).setup().get();
			Host.waitFor(() -> shadowOf(first).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null);
			Intent next = shadowOf(first).getNextStartedActivity();
			if (next == null) {
				AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
				System.out.println("Screen: " + first.getClass().getName() + ", dialog: " + shadowOf(dialog).getMessage());
				return;
			}
			Activity screen = Host.launch(next);
			Host.settle(screen);
			System.out.println("Screen: " + screen.getClass().getName());
			for (String text : Host.texts(screen.getWindow().getDecorView())) {
				System.out.println("  " + text);
			}
		} finally {
			host.stop();
		}
	}
}
