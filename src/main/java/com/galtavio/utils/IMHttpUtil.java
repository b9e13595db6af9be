/*
 * Fetches the IM server lookup response by HTTP GET on a new thread, so the caller returns at
 * once, then hands either the body or an error text to the ImUrlResult callback. Exactly one of
 * OnSuccess and OnError is called, and it runs on that worker thread, not on the caller's.
 */
package com.galtavio.utils;

import com.galtavio.push.IMConfig;
import com.galtavio.push.YunConnection.ImUrlResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IMHttpUtil {

	/**
	 * 在子线程中 GET 查询 IM 服务器地址, 结果通过 result 回调
	 * 
	 * @param param
	 *            附加在 IMConfig.ImUrl_HOST 之后
	 */
	public static void getImUrl(final String param, final ImUrlResult result) {
		new Thread(new Runnable() {
			public void run() {
				String body = null, error = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(
							IMConfig.ImUrl_HOST + param).openConnection();
					// A status other than 200 leaves body null and yields an error such as "http
					// 404".
					int code = conn.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buf = new byte[1024];
						int n;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
						}
						in.close();
						// The whole stream is read before decoding as UTF-8. An empty 200 body
						// gives "", which still counts as success.
						body = out.toString("UTF-8");
					} else {
						error = "http " + code;
					}
					conn.disconnect();
				} catch (Exception e) {
					// Any exception, for example a refused connection, becomes its toString text
					// as the error.
					error = String.valueOf(e);
				}
				if (body != null) {
					result.OnSuccess(body);
				} else {
					result.OnError(error);
				}
			}
		}).start();
	}
}
