/*
 * Builds and configures HttpURLConnection objects for GET and POST requests, with 30-second
 * connect and read timeouts, and appends query parameters to a URL. The GET builder is used by the
 * download code for size probes, ranged fetches and the completion report. getJsonFromUrl opens a
 * GET response, unwraps gzip when the server declares it, and closes the stream and connection in
 * its finally block. Failures are logged rather than thrown, so callers of the builders may
 * receive null when parsing or opening the URL fails.
 */
package com.zalvoro.hjygame.personcenter.download;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class ApiClient {

	/**
	 * The connection is returned unconnected; the first getResponseCode or getInputStream call
	 * sends the request, so callers can still add headers such as Range.
	 */
	public static HttpURLConnection _GetHttpURLConnection(String url) {
		HttpURLConnection con = null;
		try {
			URL newUrl = new URL(url);
			con = (HttpURLConnection) newUrl.openConnection();
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			con.setDoInput(true);
			con.setRequestMethod("GET");
		}catch(Exception e){
			Log.e("Mytag", "ApiClient-----" + e.getMessage());
		}
		return con;
	}

	public static HttpURLConnection _PostHttpURLConnection(String url) {
		HttpURLConnection con = null;
		try {
			URL newUrl = new URL(url);
			con = (HttpURLConnection) newUrl.openConnection();
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
		}catch(Exception e){
			Log.e("Mytag", "ApiClient-----" + e.getMessage());
		}
		
		return con;
	}

	/**
	 * 请求URL并打开响应流（不读取、不返回内容）
	 * 
	 * @param url
	 */
	public static void getJsonFromUrl(String url) {

		InputStream inputStream = null;
		HttpURLConnection con = null;

		try {
			con = _GetHttpURLConnection(url);

			// Only a 200 response opens the body; any other code leaves inputStream null, so the
			// finally block only disconnects.
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = con.getInputStream();
				String contentEncoding = con.getContentEncoding();
				// indexOf matches any encoding value containing "gzip", so both "gzip" and
				// "x-gzip" are unwrapped.
				if (contentEncoding != null
						&& contentEncoding.indexOf("gzip") > -1) {
					inputStream = new GZIPInputStream(inputStream);
				}

			}
		} catch (Exception e) {
			Log.e("Mytag", "ApiClient-----" + e.getMessage());

		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				Log.e("Mytag", "ApiClient-----" + e.getMessage());

			}
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * 根据URL和condition,得到解析后的URL
	 * 
	 * @param p_url
	 * @param conditions
	 * @return
	 */
	public static String _MakeUrl(String p_url, Map<String, Object> conditions) {
		if (conditions == null || conditions.isEmpty()) {
			return p_url;
		}
		StringBuilder url = new StringBuilder(p_url);
		// When the URL already has a query, new parameters follow the existing ones after '&'.
		if (url.indexOf("?") < 0) {
			url.append('?');
		}
		for (String name : conditions.keySet()) {
			url.append('&');
			url.append(name);
			url.append('=');
			url.append(conditions.get(name));
		}
		p_url = url.toString().replace("?&", "?");		
		return p_url;
	}
}
