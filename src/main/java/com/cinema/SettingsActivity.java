/*
 * Builds the help screen: three buttons each start a fixed screen, and a fourth dials the support
 * phone stored in the app's private preferences. That fourth button appears only when the stored
 * number holds non-blank text. Back is handed to the tab group.
 */
package com.cinema;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ru.zenlaro.R;

/**
 * Help screen: the licence, the instructions, about the application and a call to the support
 * phone that registration stored.
 */
public class SettingsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		setButton(R.id.eula_btn, new Intent(this, LicenseActivity.class).putExtra("com.cinema.settings", true));
		setButton(R.id.instruction_btn, new Intent(this, InstructionActivity.class));
		setButton(R.id.about_app, new Intent(this, HelpAboutActivity.class));

		SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_preferences), MODE_PRIVATE);
		String supportPhone = settings.getString("supportPhone", null);
		Button phone = (Button) findViewById(R.id.support_phone_btn);
		// A missing or whitespace-only number hides the button with GONE, so it takes no space,
		// and it gets no click listener.
		if (supportPhone == null || supportPhone.trim().length() == 0) {
			phone.setVisibility(View.GONE);
		} else {
			phone.setText(getString(R.string.support_phone_btn_text) + " " + supportPhone);
			// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
			setButton(R.id.support_phone_btn, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + supportPhone)));
		}
	}

	/**
	 * Each listener keeps its own intent, so a button always starts the same screen.
	 */
	private void setButton(int id, final Intent intent) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(intent);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so this activity does not finish itself here.
		TabbedActivity.group.onBackPressed();
	}
}
