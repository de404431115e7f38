/*
 * 代替品: 代替作者的 cn.quanoza.base.web.util.WebContextUtil (无法获得),只有本项目调用的方法
 */
package cn.quanoza.base.web.util;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class WebContextUtil {

	/**
	 * 当前线程正在处理的请求,不在请求中时返回null
	 */
	public static HttpServletRequest getRequest() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		return attributes instanceof ServletRequestAttributes ? ((ServletRequestAttributes) attributes).getRequest() : null;
	}
}
