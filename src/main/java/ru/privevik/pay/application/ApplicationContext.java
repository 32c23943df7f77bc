package ru.privevik.pay.application;

import android.app.Application;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

import ru.privevik.pay.http.ImageLoaderPool;

/**
 * The application: one HTTP client shared by every request, so the cookies that registration
 * receives go out with all later requests, and one image loader pool.
 */
public class ApplicationContext extends Application {
	private DefaultHttpClient httpClient;
	private ImageLoaderPool imageLoaderPool;

	public synchronized DefaultHttpClient getHttpClient() {
		if (httpClient == null) {
			// Requests run at once from tasks and service threads, so connections come from a pool.
			PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager();
			connectionManager.setMaxTotal(50);
			connectionManager.setDefaultMaxPerRoute(50);
			httpClient = new DefaultHttpClient(connectionManager);
		}
		return httpClient;
	}

	public synchronized ImageLoaderPool getImageLoaderPoolInstance() {
		if (imageLoaderPool == null) {
			imageLoaderPool = new ImageLoaderPool(this);
		}
		return imageLoaderPool;
	}

	public Context getContext() {
		return this;
	}

	/**
	 * Reads the whole stream as UTF-8 text; the stream is left open.
	 */
	public static String streamToString(InputStream is) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = is.read(buffer)) != -1) {
			bytes.write(buffer, 0, read);
		}
		return bytes.toString("UTF-8");
	}
}
