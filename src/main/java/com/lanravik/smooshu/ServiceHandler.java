package com.lanravik.smooshu;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHttpResponse;

/**
 * Calls the web API. Method 1 is a GET, method 2 a POST with the pairs as a UTF-8 form body.
 * Any status comes back as the response with its body; a failed connection gives null.
 *
 * The system property "smooshu.api.base" (for example "http://127.0.0.1:8080") sends every call
 * to that address with the URL's path kept; unset, the URL is used as written.
 */
public class ServiceHandler {

	public HttpResponse makeServiceCall(String url, int method) {
		return makeServiceCall(url, method, null, null);
	}

	public HttpResponse makeServiceCall(String url, int method, List<NameValuePair> params) {
		return makeServiceCall(url, method, params, null);
	}

	public HttpResponse makeServiceCall(String url, int method, List<NameValuePair> params, String authorisationValue) {
		try {
			URL target = new URL(url);
			String base = System.getProperty("smooshu.api.base");
			if (base != null) {
				target = new URL(base + target.getFile());
			}
			HttpURLConnection connection = (HttpURLConnection) target.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (authorisationValue != null) {
				connection.setRequestProperty("Authorization", authorisationValue);
			}
			if (method == 2) {
				StringBuilder body = new StringBuilder();
				if (params != null) {
					for (NameValuePair pair : params) {
						if (body.length() > 0) {
							body.append('&');
						}
						body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
							.append(URLEncoder.encode(String.valueOf(pair.getValue()), "UTF-8"));
					}
				}
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			int statusCode = connection.getResponseCode();
			InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					bytes.write(buffer, 0, n);
				}
				in.close();
			}
			BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, statusCode, connection.getResponseMessage());
			response.setEntity(new ByteArrayEntity(bytes.toByteArray(), ContentType.APPLICATION_JSON));
			connection.disconnect();
			return response;
		} catch (Exception e) {
			return null;
		}
	}
}
