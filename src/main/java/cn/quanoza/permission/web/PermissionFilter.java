/*
 * Copies the signed-in user's id and name into both the HTTP session and the request attributes
 * for each request that carries a user token, under every key in SessionConstants. Requests
 * without a token pass through untouched, and the chain continues whether or not a user was
 * resolved.
 */
package cn.quanoza.permission.web;

import cn.quanoza.base.web.BaseFilter;
import cn.quanoza.permission.PermissionUtil;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionFilter extends BaseFilter {
	
	Logger logger=LoggerFactory.getLogger(PermissionFilter.class);
	
	@Override
	protected void doFilter(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,FilterChain filterChain) throws IOException, ServletException {
		String userToken=PermissionUtil.getUserToken(httpServletRequest);
		if (StringUtils.isNotBlank(userToken)) {
			// A null or negative id means no user is bound to this request yet; after getMenu
			// runs, the id is read a second time and whatever that read returns is what gets
			// stored below.
			Long currentUserId=PermissionUtil.getCurrentUserId(httpServletRequest);
			if(currentUserId==null||currentUserId<0){
				/*
				 * 若HttpSession失效或服务器重启,则当前请求无法获取到userId,若此时仍然访问了某个需要权限控制的URL
				 * 则会被重定向到登录页,这时候就会出现登录了还要再登录一次的尴尬
				 * 这里就是用来解决这个问题,实现不用登录就能重新获取用户权限和用户ID的目的
				 */
				PermissionUtil.getMenu(httpServletRequest);
				currentUserId=PermissionUtil.getCurrentUserId(httpServletRequest);
			}
			String currentUserName=PermissionUtil.getCurrentUserName(httpServletRequest);
			httpServletRequest.getSession().setAttribute(SessionConstants.USER_ID, currentUserId);
			httpServletRequest.getSession().setAttribute(SessionConstants.USER_NAME, currentUserName);
			/*
			 * 这两个Session中的key现在的含义已经不是用户的ID,而是当前域用户在各业务域的用户ID
			 * 为了不出现大量报错及更新各业务域Session的Key的麻烦,仍然返回相同的ID
			 */
			httpServletRequest.getSession().setAttribute(SessionConstants.USER_ID_0, currentUserId);
			httpServletRequest.getSession().setAttribute(SessionConstants.USER_ID_1, currentUserId);
			
			// The request attributes repeat the session values so code handling this request can
			// read them without going through the session.
			httpServletRequest.setAttribute(SessionConstants.USER_ID, currentUserId);
			httpServletRequest.setAttribute(SessionConstants.USER_NAME, currentUserName);
			/*
			 * 这两个key现在的含义已经不是用户的ID,而是当前域用户在各业务域的用户ID
			 * 为了不出现大量报错及更新各业务域的Key的麻烦,仍然返回相同的ID
			 */
			httpServletRequest.setAttribute(SessionConstants.USER_ID_0, currentUserId);
			httpServletRequest.setAttribute(SessionConstants.USER_ID_1, currentUserId);

		}
		
		// Reached on every path, so this filter never blocks a request.
		filterChain.doFilter(httpServletRequest, httpServletResponse);
	}
}
