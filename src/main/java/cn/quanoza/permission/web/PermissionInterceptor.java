/*
 * Spring MVC interceptor that decides, before each controller method runs, whether it may proceed,
 * and writes the refusal itself when it may not. A pending password change redirects first;
 * @NoNeedPermission lets the call through; a blank token redirects to login; otherwise the token
 * is checked against the handler's node name. Returning false stops Spring from invoking the
 * handler.
 */
package cn.quanoza.permission.web;

import cn.quanoza.base.util.JsonUtil;
import cn.quanoza.permission.PermissionUtil;
import cn.quanoza.post.PostManUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class PermissionInterceptor extends HandlerInterceptorAdapter {

	private Logger logger = LoggerFactory.getLogger(PermissionInterceptor.class);
	
	@Override
	public boolean preHandle(HttpServletRequest request,
			HttpServletResponse response, Object handler) throws Exception {
		
		// Runs before the timer starts and before any annotation is read, so the forced redirect
		// applies even to @NoNeedPermission methods.
		if(checkNeedChangePwd(request,response)){
			response.sendRedirect(PermissionUtil.getChangePwdUrl());
			return false;
		}

		long start=System.currentTimeMillis();
		boolean accessible=false;
		// The handler must be a HandlerMethod, since the cast throws for other types. Only the
		// method, not the class, is checked for @NoNeedPermission.
		NoNeedPermission noNeedPermission=((HandlerMethod)handler).getMethodAnnotation(NoNeedPermission.class);
		//当前请求的地址不需要权限验证,直接继续
		if(noNeedPermission!=null)
			accessible=true;
		else{
			String permissionUserToken=PermissionUtil.getUserToken(request);
			// After the login redirect, accessible stays false, so the handler is skipped.
			if(StringUtils.isBlank(permissionUserToken))
				response.sendRedirect(PermissionUtil.getLoginUrl());
			else{
				PermissionUtil.createCookie(request, response, permissionUserToken);
				String nodeName=PermissionUtil.getPermissionNodeName((HandlerMethod)handler);
				accessible=PermissionUtil.isAccessible(permissionUserToken, response, nodeName);
				if(!accessible){
					Permission methodPermission=((HandlerMethod)handler).getMethodAnnotation(Permission.class);
					Permission classPermission=((HandlerMethod)handler).getBeanType().getAnnotation(Permission.class);
					// A refusal with no @Permission on method or class means no rule is
					// configured, so an explanatory page is written and the case is logged and
					// mailed.
					if(methodPermission==null&&classPermission==null){
						String message="您当前访问的节点没有配置权限规则,请联系相关人员进行配置";
						writeHtml(response, message, nodeName);
						logger.warn("如果当前Action需要权限控制请在Controller对应的方法或类上添加@Permission标注,并设置正确的nodeName; 如果不需要权限控制(如登录页、注册页)请添加@NoNeedPermission标注<br>当前访问者: "+PermissionUtil.getCurrentUserName(permissionUserToken)+", 当前Action: "+handler);
						PostManUtil.sendErrorMail(message, "如果当前Action需要权限控制请在Controller对应的方法或类上添加@Permission标注,并设置正确的nodeName; 如果不需要权限控制(如登录页、注册页)请添加@NoNeedPermission标注<br>当前访问者:"+PermissionUtil.getCurrentUserName(permissionUserToken)+"<br>当前Action:"+handler,new Exception("缺少@Permission或@NoNeedPermission"));
					}else{
						
						final ResponseType responseType;
						// A method-level @Permission wins over the class-level one;
						// classPermission is non-null whenever methodPermission is null here.
						if(methodPermission!=null)
							responseType=methodPermission.responseType();
						else
							responseType=classPermission.responseType();
						ResponseBody responseBody=((HandlerMethod)handler).getMethodAnnotation(ResponseBody.class);
						responseBody=responseBody==null?((HandlerMethod)handler).getBeanType().getAnnotation(ResponseBody.class):responseBody;
						// @ResponseBody on the method or its class forces JSON even when
						// responseType is HTML or REDIRECT.
						if(responseBody!=null||responseType.equals(ResponseType.JSON)){
							sendJson(response, PermissionUtil.FORBIDDEN_JSON, nodeName);
						}else
							//返回一个页面
							if(responseType.equals(ResponseType.REDIRECT))
								response.sendRedirect(PermissionUtil.FORBIDDEN_URL);
							else if(responseType.equals(ResponseType.HTML))
								writeHtml(response, PermissionUtil.FORBIDDEN_HTML, nodeName);
					}
				}
			}
		}
		long costTime=System.currentTimeMillis()-start;
		// Example: 250 ms is logged, exactly 200 ms is not.
		if(costTime>200){
			logger.warn("{}, permission interceptor cost time: {}", request.getRequestURI(), costTime);
		}
		return accessible;
	}
	
	/**
	 * 校验是否需要修改密码，如果是则不允许访问修改密码页面以外的其他页面。
	 */
	private boolean checkNeedChangePwd(HttpServletRequest request,HttpServletResponse response){
		String needChangePwd = PermissionUtil.extractCookie(request,PermissionUtil.COOKIE_NAME_NEED_CHANGE_PWD);
		String requestUri = request.getRequestURI();
		// Any non-blank cookie value counts; a URI ending with the change-password path stays
		// allowed so the change can be made.
		return StringUtils.isNotBlank(needChangePwd) && !requestUri.endsWith(PermissionUtil.CHANGE_PWD);
	}
	
	private void sendJson(HttpServletResponse response,String message,String nodeName) throws Exception{
		response.setContentType("application/json;charset=utf-8");
		try{
			@SuppressWarnings("unchecked")
            Map<String,Object> map=(Map<String,Object>)JsonUtil.load(message, HashMap.class);
			map.put("node", nodeName);
			write(response, JsonUtil.dump(map));
		}catch(Exception e){
			logger.error("发送Json到客户端时发现非法json串",e);
			write(response, message);
		}
	}
	
	private void writeHtml(HttpServletResponse response,String message,String nodeName) throws Exception{
		response.setContentType("text/html;charset=utf-8");
		message+="<input type=hidden value="+nodeName+">";
		write(response, message);
	}
	
	private void write(HttpServletResponse response, String message) throws IOException {
		// Set before getWriter, since a change made afterwards does not affect the writer already
		// obtained.
		response.setCharacterEncoding("utf-8");
		PrintWriter writer=response.getWriter();
		writer.append(message);
		writer.flush();
		writer.close();
	}
	
}
