/*
 * Sends an HTTP POST with an optional UTF-8 JSON body off the main thread and reports the body,
 * status code and error text to a Handler. setData must be called before execute for a body to be
 * sent. doInBackground makes up to ERROR_RETRY attempts and stops early on 200 or 403. After the
 * loop it turns a final 403 into ERROR_DIALOG_TEXT, and onPostExecute hands the fields to the
 * Handler.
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

import ru.privevik.pay.application.ApplicationContext;

public class POSTRequest extends AsyncTask<String, Void, String> {

    /**
     * Both codes end the retry loop, so a 403 counts as a final answer rather than a transient
     * failure.
     */
    public static final int HTTP_STATUS_OK = 200;
    public static final int HTTP_STATUS_FORBIDEN = 403;

    /**
     * Error text given to the Handler whenever the last status seen is 403.
     */
    public static final String ERROR_DIALOG_TEXT = "Число попыток резервирования исчерпано. Попробуйте позднее.";

    private final int ERROR_TIMEOUT = 1000;

    private final int ERROR_RETRY = 3;

    private Handler handler_;

    private String service_address_;
    private String cookie_domain_;
    private String auth_header_data_;
    /**
     * Null sends the request with no body.
     */
    private String data_ = null;

    /**
     * Empty after a 200, or when every reply arrived without throwing. Otherwise it holds the
     * generic failure text, or ERROR_DIALOG_TEXT after a 403.
     */
    private String error_ = "";

    /**
     * Status of the latest reply, or 0 if every attempt threw before getting one.
     */
    private int response_code_ = 0;

    private ApplicationContext applicationContext;

    /**
     * auth_header_data must not be null; an empty string skips the Authorization header.
     */
    public POSTRequest(Handler handler, String service_address, String cookie_domain, String auth_header_data, ApplicationContext applicationContext) {

        handler_ = handler;

        service_address_ = service_address;
        cookie_domain_ = cookie_domain;
        auth_header_data_ = auth_header_data;

        this.applicationContext = applicationContext;
    }

    public void setData(String data) {
        data_ = data;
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
            Log.v("cinema", "POSTRequest::url: " + url.toString());

        String response = null;

        HttpClient httpclient = applicationContext.getHttpClient();
        HttpPost httppost = new HttpPost(url.toString());
        httppost.setHeader("Cookie", CookieManager.getInstance().getCookie(cookie_domain_));
        httppost.setHeader("Content-Type", "application/json");
        if (!auth_header_data_.equals("")) {
            httppost.setHeader("Authorization", auth_header_data_);
        }

        // --- цикл до 3 раз опрашиваем сервер с интервалом в 1 секунду -----------------------
        for (int i = 0; i < ERROR_RETRY; i++) {

            InputStream instream = null;

            try {
                if (data_ != null) {
                    if (Debuggable.is())
                        Log.v("cinema", "POSTRequest::data: " + data_);
                    // The entity is rebuilt on every attempt. An encoding failure here lands in
                    // the catch below, the same as a network failure.
                    httppost.setEntity(new ByteArrayEntity(data_.getBytes("UTF8")));
                }

                HttpResponse httpresponse = httpclient.execute(httppost);
                response_code_ = httpresponse.getStatusLine().getStatusCode();

                HttpEntity entity = httpresponse.getEntity();

                if (entity != null) {

                    instream = entity.getContent();

                    response = ApplicationContext.streamToString(instream);
                    if (Debuggable.is())
                        Log.v("cinema", "POSTRequest::response_code: " + response_code_);
                    if (Debuggable.is())
                        Log.v("cinema", "POSTRequest::response: " + response);

                    // Example: if the first attempt returns 500 and the second returns 200, the
                    // first stores 500 and sleeps. The second then breaks with error_ cleared and
                    // response_code_ at 200.
                    if (response_code_ == HTTP_STATUS_OK || response_code_ == HTTP_STATUS_FORBIDEN) {
                        // считаем ошибкой для всех код отличный от этих двух
                        // An error of an earlier attempt no longer holds.
                        error_ = "";
                        break;
                    }
                }

            } catch (Exception e) {
                error_ = "Не удалось выполнить запрос";
                if (Debuggable.is())
                    Log.v("cinema", "POSTRequest::exception: " + e.toString());
            } finally {
                if (instream != null) {
                    try {
                        instream.close();
                    } catch (IOException e) {
                        if (Debuggable.is())
                            Log.v("cinema", "POSTRequest: cannot close stream");
                    }
                }
            }

            // ошибка, пауза 1 секунда и повторить еще раз (ERROR_RETRY раз)
            try {
                // Reached only when the attempt did not break, and also after the third failure,
                // so three failures add about three seconds.
                Thread.sleep(ERROR_TIMEOUT);
            } catch (InterruptedException e) {
                // The loop carries on after an interruption; only a log line records it.
                if (Debuggable.is())
                    Log.v("cinema", "POSTRequest: cycle was interrupted");
            }

        }

        // установим сообщение по коду ошибки
        if (response_code_ == HTTP_STATUS_FORBIDEN) {
            // This runs after the loop, so a 403 replaces any earlier exception text. A 403
            // without a body does not break the loop, but it still ends here if it was the last
            // status seen.
            error_ = ERROR_DIALOG_TEXT;
        }

        return response;
    }

    protected void onPostExecute(String response) {

        handler_.requestFinished(response, response_code_, error_);
    }

    public interface Handler {
        public void requestFinished(String response, int response_code, String error);
    }
}
