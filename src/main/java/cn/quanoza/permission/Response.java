/*
 * Bean holding a success flag and a map of named data values.
 */
package cn.quanoza.permission;

import java.util.Map;

/**
 * 权限服务器的返回内容
 */
public class Response {
	private boolean success;
	private Map<String, Object> data;

	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public Map<String, Object> getData() {
		return data;
	}
	public void setData(Map<String, Object> data) {
		this.data = data;
	}
	/**
	 * Returns null both when data was never set and when the key is absent.
	 */
	public Object getData(String key) {
		return data == null ? null : data.get(key);
	}
}
