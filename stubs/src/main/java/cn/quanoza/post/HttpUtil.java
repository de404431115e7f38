/*
 * 代替品: 代替作者的 cn.quanoza.post.HttpUtil (无法获得),只有本项目调用的方法
 */
package cn.quanoza.post;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.util.StreamUtils;

public class HttpUtil {

	/**
	 * 以表单方式POST参数(值为null的参数不发送)并带上headers,返回UTF-8的响应内容
	 */
	public static String postResponseWithParameterMap(String url, Map<String, String> params, Map<String, String> headers) {
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (entry.getValue() != null) {
					body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
							.append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			try (OutputStream out = connection.getOutputStream()) {
				StreamUtils.copy(body.toString(), StandardCharsets.UTF_8, out);
			}
			try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
				return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new UncheckedIOException("请求" + url + "失败", e);
		}
	}
}
