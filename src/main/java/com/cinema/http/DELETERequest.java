/*
 * Sends an HTTP DELETE off the main thread and reports the body, status code and error text to a
 * Handler. doInBackground builds the URL and adds the cookies and an optional Authorization
 * header. It then makes up to ERROR_RETRY attempts, pausing after each one that fails.
 * onPostExecute passes the fields that the last attempt left to the Handler.
 */
package com.cinema.http;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;

import com.utils.Debuggable;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;

import ru.privevik.pay.application.ApplicationContext;

public class DELETERequest extends AsyncTask<String, Void, String> {

	/**
	 * Pause in milliseconds after any attempt that does not end with status 200 and a body.
	 */
	private final int ERROR_TIMEOUT = 1000;

	/**
	 * Total number of attempts, the first one included.
	 */
	private final int ERROR_RETRY = 3;

	private Handler handler_;

	private String service_address_;
	private String cookie_domain_;
	private String auth_header_data_;

	/**
	 * Set only when an attempt throws, and cleared by a later 200. A reply with another status
	 * leaves it empty, so callers must also check the code.
	 */
	private String error_ = "";

	/**
	 * Status of the latest attempt that got a reply. It stays 0 if every attempt threw first.
	 */
	private int response_code_ = 0;

	private ApplicationContext applicationContext;

	/**
	 * auth_header_data must not be null; an empty string means no Authorization header is sent.
	 */
	public DELETERequest(Handler handler, String service_address, String cookie_domain, String auth_header_data, ApplicationContext applicationContext) {

		handler_ = handler;

		service_address_ = service_address;
		cookie_domain_ = cookie_domain;
		auth_header_data_ = auth_header_data;

		this.applicationContext = applicationContext;
	}

	protected String doInBackground(String... arg) {

		// Arguments are appended with no separators: "orders/" and "12" give service_address +
		// "orders/12".
		StringBuilder url = new StringBuilder(service_address_);
		if (arg.length > 0) {
			for (String s : arg) {
				url.append(s);
			}
		}

		if (Debuggable.is())
			Log.v("cinema", "DELETERequest::url: " + url.toString());

		String response = null;

		HttpClient httpclient = applicationContext.getHttpClient();
		HttpDelete httpDelete = new HttpDelete(url.toString());
		httpDelete.setHeader("Cookie", CookieManager.getInstance().getCookie(cookie_domain_));
		httpDelete.setHeader("Content-Type", "application/json");
		if (!auth_header_data_.equals("")) {
			httpDelete.setHeader("Authorization", auth_header_data_);
		}

		// --- цикл до 3 раз опрашиваем сервер с интервалом в 1 секунду -----------------------
		for (int i = 0; i < ERROR_RETRY; i++) {

			InputStream instream = null;

			try {

				HttpResponse httpresponse = httpclient.execute(httpDelete);
				response_code_ = httpresponse.getStatusLine().getStatusCode();

				HttpEntity entity = httpresponse.getEntity();

				if (entity != null) {

					instream = entity.getContent();

					response = ApplicationContext.streamToString(instream);
					if (Debuggable.is())
						Log.v("cinema", "DELETERequest::response_code: " + response_code_);
					if (Debuggable.is())
						Log.v("cinema", "DELETERequest::response: " + response);

					// Only a 200 with a body ends the loop. Other codes, or a 200 without a body,
					// are retried, and response keeps the last body read.
					if (response_code_ == 200) {
						// хорошо
						// An error of an earlier attempt no longer holds.
						error_ = "";
						break;
					}
				}

			} catch (Exception e) {
				error_ = "Не удалось выполнить запрос";
				if (Debuggable.is())
					Log.v("cinema", "DELETERequest::exception: " + e.toString());
			} finally {
				if (instream != null) {
					try {
						instream.close();
					} catch (IOException e) {
						if (Debuggable.is())
							Log.v("payments", "DELETERequest: cannot close stream");
					}
				}
			}

			// ошибка, пауза 1 секунда и повторить еще раз (ERROR_RETRY раз)
			try {
				// An interruption is ignored and the next attempt still runs. The third failure
				// also sleeps, which adds about one second before returning.
				Thread.sleep(ERROR_TIMEOUT);
			} catch (InterruptedException e) {
			}

		}

		return response;
	}

	protected void onPostExecute(String response) {

		// Runs on the main thread once doInBackground has returned.
		handler_.requestFinished(response, response_code_, error_);
	}

	public interface Handler {
		public void requestFinished(String response, int response_code, String error);
	}
}
