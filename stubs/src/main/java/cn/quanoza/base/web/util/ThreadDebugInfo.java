/*
 * 代替品: 代替作者的 cn.quanoza.base.web.util.ThreadDebugInfo (无法获得),只有本项目调用的方法
 */
package cn.quanoza.base.web.util;

import javax.servlet.http.HttpServletRequest;

/**
 * 当前线程正在处理的请求的调试信息
 */
public class ThreadDebugInfo {

	private final HttpServletRequest request;

	private ThreadDebugInfo(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * 不在请求中时返回null
	 */
	public static ThreadDebugInfo get() {
		HttpServletRequest request = WebContextUtil.getRequest();
		return request == null ? null : new ThreadDebugInfo(request);
	}

	public HttpServletRequest getRequest() {
		return request;
	}
}
