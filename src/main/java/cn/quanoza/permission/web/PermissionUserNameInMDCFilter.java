/*
 * Puts the current user's name into the logging MDC under key userName before passing each request
 * on, so log lines written while the rest of the chain runs can include it.
 */
package cn.quanoza.permission.web;

import cn.quanoza.permission.PermissionUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.jboss.logging.MDC;

public class PermissionUserNameInMDCFilter implements Filter {

	/**
	 * No setup or teardown is needed.
	 */
	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp,
			FilterChain chain) throws ServletException, IOException {
		MDC.put("userName",
				PermissionUtil.getCurrentUserName((HttpServletRequest) req));
		chain.doFilter(req, resp);
	}

	@Override
	public void init(FilterConfig config) throws ServletException {

	}

}
