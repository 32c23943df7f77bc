package ru.zenlaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;

import com.cinema.ConfirmTicketsActivity;
import com.cinema.DetailsActivity;
import com.cinema.DetailsHallschemeActivity;
import com.cinema.ListViewActivity;
import com.cinema.MovieShowingDetails;
import com.cinema.PaymentFormMethodActivity;
import com.cinema.TabbedActivity;
import com.cinema.draw.HallschemeView;

import org.robolectric.shadows.ShadowDialog;

/**
 * Walks the program as the user would: from the films tab to "Тихая гавань", today's first showing
 * at Октябрь, its hall, the confirmation and the payment form.
 */
class Purchase {
	private final TabbedActivity tabs;
	private DetailsActivity details;

	Purchase(TabbedActivity tabs) {
		this.tabs = tabs;
	}

	private DetailsActivity details() {
		if (details == null) {
			details = FilmDetailsTest.open(tabs, (ListViewActivity) tabs.getLocalActivityManager().getCurrentActivity(), "Тихая гавань");
		}
		return details;
	}

	/** Picks the day, in days from today, whose showings the film's tickets tab lists. */
	void day(int offset) {
		details().findViewById(R.id.choose_date).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(offset);
		ListViewActivity tickets = (ListViewActivity) details.getLocalActivityManager().getCurrentActivity();
		Host.waitFor(() -> tickets.getRequestParams().contains("date="));
	}

	MovieShowingDetails showing() {
		details();
		ListViewActivity tickets = (ListViewActivity) details.getLocalActivityManager().getCurrentActivity();
		FilmsListTest.titles(tickets, "title");
		FilmDetailsTest.cells(tickets, 0, R.id.cinema_schedules).getChildAt(0).performClick();
		MovieShowingDetails showing = (MovieShowingDetails) Host.launch(FilmDetailsTest.nextStarted());
		Host.waitFor(() -> showing.findViewById(R.id.choose_ticket_btn) != null);
		return showing;
	}

	DetailsHallschemeActivity hall() {
		MovieShowingDetails showing = showing();
		showing.findViewById(R.id.choose_ticket_btn).performClick();
		DetailsHallschemeActivity hall = Host.next(showing);
		Host.waitFor(() -> hall.findViewById(R.id.draw_view) != null
				&& shadowOf((WebView) hall.findViewById(R.id.draw_view)).getLastLoadDataWithBaseURL() != null);
		return hall;
	}

	static HallschemeView.JavaScriptInterface page(DetailsHallschemeActivity hall) {
		return (HallschemeView.JavaScriptInterface) shadowOf((WebView) hall.findViewById(R.id.draw_view)).getJavascriptInterface("Android");
	}

	/** What the page calls when the user taps a seat. */
	static void tap(HallschemeView.JavaScriptInterface page, int seat) {
		String id = String.valueOf(seat);
		if (page.selected(id) || page.canSelect(id)) page.select(id);
	}

	ConfirmTicketsActivity confirm(int... seats) {
		DetailsHallschemeActivity hall = hall();
		for (int seat : seats) tap(page(hall), seat);
		hall.findViewById(R.id.reserve).performClick();
		ConfirmTicketsActivity confirm = Host.next(hall);
		Host.waitFor(() -> confirm.findViewById(R.id.buy_tickets_btn) != null);
		return confirm;
	}

	/** Reserves the seats with the phone number and gives the payment form once it is drawn. */
	PaymentFormMethodActivity pay(String phone, int... seats) {
		ConfirmTicketsActivity confirm = confirm(seats);
		EditText number = confirm.findViewById(R.id.mobile_number);
		number.setText(phone);
		confirm.findViewById(R.id.buy_tickets_btn).performClick();
		PaymentFormMethodActivity payment = Host.next(confirm);
		Host.waitFor(() -> payment.findViewById(R.id.paymentConfirm) != null);
		return payment;
	}
}
