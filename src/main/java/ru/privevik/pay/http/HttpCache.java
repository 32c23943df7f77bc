/*
 * Keeps downloaded HTTP bodies as files in one directory, each named by the MD5 hex of its URL,
 * behind one shared instance. createInstance must run before getInstance returns anything but
 * null, and later calls keep the first directory. Loaders call cached and lastModified to build a
 * conditional request, read a stored body with get and store a new one with set. While set is
 * writing a file, its name sits in caching_, so cached and lastModified report nothing for that
 * URL until the write ends.
 */
package ru.privevik.pay.http;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.sql.Date;
import java.util.Formatter;
import java.util.Vector;

public class HttpCache {
	private static HttpCache object_ = null;
	
	public static void createInstance(File cache_dir) {
		if ( object_ == null ) {
			object_ = new HttpCache(cache_dir);
		}
	}
	
	public static HttpCache getInstance() {
		return object_;
	}
	
	public boolean cached(String url) {
		String filename = getMD5( url );
		if ( !caching_.contains(filename) && !filename.equals("") ){
			File file = new File( cache_dir_, filename );
			return file.exists();
		} else {
			return false;
		}
	}
	
	public InputStream get(String url) {
		InputStream result = null;
		
		try {
			
			String filename = getMD5( url );
			if ( !filename.equals("") ){
				result = new BufferedInputStream(new FileInputStream( new File( cache_dir_, filename ) ), 1024);
			}
			
		} catch(Exception e) {
			Log.v("payments","Exception (HttpCache): " + e.toString());
		}
		
		return result;
	}
	
	public void set(String url, InputStream is) {
		String filename = getMD5( url );
		caching_.add(filename);
		if ( !filename.equals("") ){
	        try {
	        	
	        	FileOutputStream f = new FileOutputStream(new File(cache_dir_, filename));
			    byte[] buffer = new byte[1024];
			    int len1 = 0;
			    // Copies in 1 KB chunks until read returns 0 or -1.
			    while ( (len1 = is.read(buffer)) > 0 ) {
			    	f.write(buffer, 0, len1);
			    }
			    f.close();
	        	
			} catch(Exception e) {
				Log.v("payments","Exception (HttpCache): " + e.toString());
			}
		}
	    // Runs after success or failure alike, so the name is unmarked once the copy stops.
	    caching_.remove(filename);
	}
	
	public Date lastModified(String url) {
		String filename = getMD5( url );
		if ( !caching_.contains(filename) && !filename.equals("") ){
			File file = new File( cache_dir_, filename );
			return new Date(file.lastModified());
		} else {
			return null;
		}
	}
	
	protected String getMD5(String str) {
		StringBuilder sb = new StringBuilder(32);

		try {
			// Get MD5 hash for str
			MessageDigest digester = MessageDigest.getInstance("MD5");
			digester.update(str.getBytes());
			byte[] messageDigest = digester.digest();

			// Create Hex String from digest
			Formatter formatter = new Formatter(sb);
			for (byte b : messageDigest) {
			    // Each byte prints as two lowercase hex digits, so the 16-byte digest gives a
			    // 32-character name; if hashing fails the name is empty and callers skip the file.
			    formatter.format("%02x", b);
			}
		} catch(Exception e) {
			Log.v("payments","Exception (HttpCache): " + e.toString());
		}
		return sb.toString();
	}
	
	protected void clear() {
		String[] files = cache_dir_.list();
		for (String file : files) {
			File f = new File(cache_dir_, file );
			if ( f.exists() ) {
				f.delete();
			}
		}
	}
	
	private HttpCache(File cache_dir) {
		cache_dir_ = cache_dir;
		caching_ = new Vector<String>();
	}
	
	private File cache_dir_;
	private Vector<String> caching_;
}
