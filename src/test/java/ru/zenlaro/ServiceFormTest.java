/*
 * Robolectric tests for payment forms built from a service's XML description. The XML resource is
 * read into a Service, which draws its form into a bare Activity. The tests fill its text fields
 * in the order they appear in the view tree, then check the validation messages, the values read
 * back and prefill from saved user inputs.
 */
package ru.zenlaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.cinema.db.ReservationDatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.VisitorStrategy;

import ru.privevik.pay.forms.db.PaymentForm;
import ru.privevik.pay.forms.db.UserInput;
import ru.privevik.pay.forms.xml.FormVisitor;
import ru.privevik.pay.forms.xml.PaymentTypesDetails;
import ru.privevik.pay.forms.xml.Service;

/** A payment form from a service's XML description, drawn, validated and read back. */
@RunWith(RobolectricTestRunner.class)
public class ServiceFormTest {
	/**
	 * Built with new rather than Host.start(), and still stopped after each test.
	 */
	private final Host host = new Host();
	/**
	 * Set by the listener passed to drawForm each time the form's validity changes.
	 */
	private boolean formValid;

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Reads /service.xml from the test classpath root; the try block closes the stream even when
	 * parsing fails.
	 */
	private static Service read() throws Exception {
		try (InputStream xml = ServiceFormTest.class.getResourceAsStream("/service.xml")) {
			return new Persister(new VisitorStrategy(new FormVisitor())).read(Service.class, xml);
		}
	}

	/**
	 * The 10.0 and 500.0 limits are the ones that appear in the sum error "Сумма от 10.00 р. до
	 * 500.00 р.". drawForm must return true, or the test fails before any field is checked.
	 */
	private Activity draw(Service service, PaymentForm saved) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(service.drawForm(activity, null, valid -> formValid = valid, saved, 0, new PaymentTypesDetails(10.0, 500.0)));
		return activity;
	}

	/**
	 * Collects matching views depth-first, with each parent before its children, so the list
	 * follows the form's on-screen order that fill relies on.
	 */
	private static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		}
		return found;
	}

	/**
	 * Fills the first values.length fields; giving more values than there are fields throws
	 * IndexOutOfBoundsException.
	 */
	private static void fill(List<EditText> fields, String... values) {
		for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
	}

	@Test
	public void parsesDrawsValidatesAndGivesValuesBack() throws Exception {
		Service service = read();
		Activity activity = draw(service, null);
		List<EditText> fields = views(activity.getWindow().getDecorView(), EditText.class);
		assertEquals(5, fields.size());
		Spinner tariff = views(activity.getWindow().getDecorView(), Spinner.class).get(0);
		assertFalse(formValid);

		// Every field is wrong: 4 digits where 8 are needed, 3 where 10 are needed, a sum of 600
		// above the 500 limit, text past 20 characters, and a date after 2012-12-31.
		fill(fields, "1234", "123", "600", "ещё один очень длинный текст", "31.12.2015");
		assertEquals(Arrays.asList("Счёт: 8 цифр", "Телефон: 10 цифр", "Сумма от 10.00 р. до 500.00 р.",
				"Не длиннее 20 знаков", "Введите дату до 2012-12-31"), service.getValidationErrors());
		// An empty sum still fails while an empty comment passes, and 31.02.1990 fails because
		// that date does not exist.
		fill(fields, "12345678", "9161234567", "", "", "31.02.1990");
		assertEquals(Arrays.asList("Сумма от 10.00 р. до 500.00 р.", "Введите правильную дату"), service.getValidationErrors());
		assertFalse(formValid);

		// Spinner position 1 gives the stored value "fast" and the shown value "Быстрый".
		fill(fields, "12345678", "9161234567", "250.5", "", "01.02.1990");
		tariff.setSelection(1);
		assertEquals(0, service.getValidationErrors().size());
		assertTrue(formValid);
		HashMap<String, String> values = service.getValues();
		assertEquals("12345678", values.get("account"));
		assertEquals("250.5", values.get("sum"));
		assertEquals("01.02.1990", values.get("birthday"));
		assertEquals("fast", values.get("tariff"));
		assertEquals("Быстрый", service.getShowValues().get("tariff"));
		// The account field is the one used as the client id.
		assertEquals("12345678", service.getClientIdFieldValue());
		assertEquals(Arrays.asList("account", "phone", "sum", "comment", "birthday", "tariff"), service.getFieldsIds());
		assertEquals("Мобильный телефон", service.getFieldsNames().get("phone"));
		assertEquals("Лицевой счёт", service.getFieldsNames().get("account"));

		// A digit typed in front of a sum that has all its decimals.
		EditText sum = fields.get(2);
		// With two decimals already entered, a digit typed before the point must still be
		// accepted, giving 512.34.
		sum.setText("12.34");
		sum.getText().insert(0, "5");
		assertEquals("512.34", sum.getText().toString());
	}

	@Test
	public void savedInputsPrefillTheForm() throws Exception {
		ReservationDatabaseHelper database = (ReservationDatabaseHelper) OpenHelperManager.getHelper(Robolectric.buildActivity(Activity.class).get().getApplicationContext());
		PaymentForm form = new PaymentForm();
		database.getPaymentFormDAO().create(form);
		database.getUserInputDao().create(new UserInput(form, 501, "Лицевой счёт", "account", "87654321", ""));
		database.getUserInputDao().create(new UserInput(form, 501, "Тариф", "tariff", "fast", "Быстрый"));
		// The form is read back from the database instead of reusing the object created above.
		PaymentForm saved = database.getPaymentFormDAO().queryForId(form.getId());

		Service service = read();
		Activity activity = draw(service, saved);
		assertEquals("87654321", views(activity.getWindow().getDecorView(), EditText.class).get(0).getText().toString());
		assertEquals("fast", service.getValues().get("tariff"));
	}
}
