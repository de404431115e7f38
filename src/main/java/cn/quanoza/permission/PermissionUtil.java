/*
 * Client-side helper for a remote permission service. It reads the user token from the cookie
 * named "t", falling back to a fixed debug token when debug mode is on and no cookie is present.
 * It fetches the user's permission record from API_HOST over HTTP with an api_token header and
 * keeps it in a 30-minute sliding cache keyed by token. Access checks and menu or node lookups
 * read that cache and refresh it from the server on a miss, while the current-user name and id
 * lookups read it without refreshing. The static initializer loads all host, token and forbidden
 * settings and throws on any blank one, so no method can be used without valid configuration.
 */
package cn.quanoza.permission;

import cn.quanoza.base.lang.Strings;
import cn.quanoza.base.util.ConfigPropertiesUtil;
import cn.quanoza.base.util.JsonUtil;
import cn.quanoza.base.web.util.ThreadDebugInfo;
import cn.quanoza.base.web.util.WebContextUtil;
import cn.quanoza.permission.web.Permission;
import cn.quanoza.post.HttpUtil;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.web.method.HandlerMethod;

/**
 * 用户权限工具
 */
public class PermissionUtil {
	
	private static Logger logger = LoggerFactory.getLogger(PermissionUtil.class);

	/**
	 * Headers sent with every call to the permission server; the static initializer puts the
	 * configured client token here under api_token.
	 */
	private static Map<String, String> HEADER_MAP = new HashMap<String, String>();
	
	/**
	 * 保存处理方法与权限节点名称的映射关系
	 */
	private static CacheMap<String, String> nodeNameCache = new CacheMap<String, String>(1000 * 60 * 60 * 24,256);
	
	/**
	 * 保存token与权限的映射关系，时长：30分钟
	 */
	private static CacheMap<String, UserPermission> permissionCache = new CacheMap<String, UserPermission>(1000 * 60 * 30,512);
	
	/**
	 * Maps user id to display name; it is filled by the user_of_menu and user_id_map responses and
	 * by debug mode, and an entry goes stale 30 minutes after its last read.
	 */
	private static CacheMap<Long,String> userIdNameCache = new CacheMap<Long,String>(1000 * 60 * 30,128);
	
	/**
	 * Per-menu user lists kept for 30 minutes since last read; getUserListByMenuName treats a
	 * cached empty list the same as a miss.
	 */
	private static CacheMap<String,List<PermissionUser>> menuUserCache = new CacheMap<String,List<PermissionUser>>(1000 * 60 * 30,128);
	
	/**
	 * 保存用户权限信息的cookie（以及session属性）的名称
	 */
	public static final String PERMISSION_USER_TOKEN = "t";
	
	/**
	 * 保存用户需修改密码标记的cookie的名称
	 */
	public static final String COOKIE_NAME_NEED_CHANGE_PWD = "needChangePwd";
	
	/**
	 * 调试用户的token
	 */
	public static final String DEBUG_USER_TOKEN = "debug_user_token_will_not_be_used_in_prd";
	
	/**
	 * 调试用户id
	 */
	public static final Long DEBUG_USER_ID = 999999999L;
	
	/**
	 * 调试用户姓名
	 */
	public static final String DEBUG_USER_NAME = "测试用户";
	
	/**
	 * 获取使用指定菜单的用户信息
	 */
	public static final String USER_OF_MENU = "/api/user_of_menu";
	
	/**
	 * 登陆api
	 */
	public static final String LOGIN = "/login";
	
	/**
	 * 修改密码
	 */
	public static final String CHANGE_PWD = "/user/update/password";
	
	
	/**
	 * 用户id姓名映射的api地址
	 */
	public static final String USER_ID_MAP = "/api/user_id_map";
	
	/**
	 * 获取权限信息的api地址
	 */
	public static final String API_PERMISSION_URL = "/api/permission";
	
	/**
	 * 检查权限信息是否改变api地址
	 */
	public static final String API_CHECK_NEW_URL = "/api/check_new";
	
	/**
	 * request中登录用户名请求参数名称
	 */
	public static final String LOGIN_NAME = "loginName"; 

	/**
	 * request中登录用户名密码请求参数名称
	 */
	public static final String PASSWORD = "password"; 
	
	/**
	 * request中用户最后请求时间请求参数名称
	 */
	public static final String LAST_REQUEST_TIME = "lastRequestTime"; 
	
	/**
	 * 权限用户信息的名称(也就是JSON中的key)
	 */
	public static final String PERMISSION_FIELD_NAME = "permission";
	
	/**
	 * http请求时，传递权限信息的名称
	 */
	public static final String PARAM_NAME_USER_TOKEN = "permissionUserToken";
	
	/**
	 * 创建cookie时的有效时间
	 */
	public static final int COOKIE_MAX_AGE_CREATE = 60 * 30; 
	
	/**
	 * 清除cookie时的有效时间
	 */
	public static final int COOKIE_MAX_AGE_CLEAN = 0; 
	
	/**
	 * restful访问权限服务器时action的返回值：更新
	 */
	public static final String ACTION_UPDATE = "update";
	
	/**
	 * restful访问权限服务器时action的返回值：清除
	 */
	public static final String ACTION_CLEAR = "clear";
	
	/**
	 * restful访问权限服务器时action的返回值：无操作
	 */
	public static final String ACTION_USE_CACHE = "none";
	
	/**
	 * Loaded from permission.site.url by the static initializer, which fails if the value is
	 * blank.
	 */
	public static String SITE_URL;
	
	/**
	 * 获取权限的服务器
	 * 也是默认的登录服务器
	 */
	public static String API_HOST;
	
	/**
	 * 权限错误时使用的url
	 */
	public static String FORBIDDEN_URL;
	
	/**
	 * 权限错误时返回json的内容
	 */
	public static String FORBIDDEN_JSON;
	
	/**
	 * Loaded from permission.forbidden.html; startup fails if it is blank.
	 */
	public static String FORBIDDEN_HTML;
	
	/**
	 * 是否为调试模式，调试模式下跳过权限检查
	 */
	public static Boolean IS_DEBUG = false;
	
	static{
		//读取调试模式配置
		IS_DEBUG = Boolean.valueOf(ConfigPropertiesUtil.getValue("permission.debug"));
		// Must come after IS_DEBUG is read so that the debug record is cached before any request.
		// The caches are declared above this block, so they are already built here.
		addDebugUserPermission();
				
		// Each blank setting throws inside the static initializer, which aborts class
		// initialization, so any later use of the class fails as well.
		API_HOST = ConfigPropertiesUtil.getValue("permission.host");
		if (StringUtils.isBlank(API_HOST)) {
			throw new RuntimeException("不能获取permission.host的值,请在配置文件里进行设置");
		}
	
		String token = ConfigPropertiesUtil.getValue("permission.client.token");
		if (StringUtils.isBlank(token)) {
			throw new RuntimeException("不能获取permission.client.token的值,请在配置文件里进行设置");
		}
		
		// Every HTTP call below passes HEADER_MAP, so each one carries this token.
		HEADER_MAP.put("api_token", token);
		
		SITE_URL = ConfigPropertiesUtil.getValue("permission.site.url");
		if (StringUtils.isBlank(SITE_URL)) {
			throw new RuntimeException("不能获取permission.site.url的值,请在配置文件里进行设置");
		}
		
		FORBIDDEN_URL = ConfigPropertiesUtil.getValue("permission.forbidden.url");
		if (StringUtils.isBlank(FORBIDDEN_URL)) {
			throw new RuntimeException("不能获取permission.forbidden.url的值,请在配置文件里进行设置");
		}
		FORBIDDEN_JSON = ConfigPropertiesUtil.getValue("permission.forbidden.json");
		if (StringUtils.isBlank(FORBIDDEN_JSON)) {
			throw new RuntimeException("不能获取permission.forbidden.json的值,请在配置文件里进行设置");
		}
		FORBIDDEN_HTML = ConfigPropertiesUtil.getValue("permission.forbidden.html");
		if (StringUtils.isBlank(FORBIDDEN_HTML)) {
			throw new RuntimeException("不能获取permission.forbidden.html的值,请在配置文件里进行设置");
		}
	}
	  
	/**
	 * 使用用户的登陆名和密码登陆,如果需要判断登录是否成功,请参见
	 * UserPermission.isLoginSuccess 方法
	 * @param loginName
	 * @param password
	 * @param request
	 * @return
	 */
	public static UserPermission login(String loginName,String password,HttpServletRequest request){
		// getUserPermission(Map) already caches the record under the server-issued token; this
		// method only adds that token to the session and does not set the cookie.
		Map<String, String> param = new HashMap<String, String>();
		param.put(LOGIN_NAME, loginName);
		param.put(PASSWORD, password);
		UserPermission userPermission = getUserPermission(param);
		if(userPermission!=null && userPermission.isLoginSuccess()){
			request.getSession().setAttribute(PermissionUtil.PERMISSION_USER_TOKEN, userPermission.getUserToken());
		}
		return userPermission;
	}
	
	/**
	 * 判断当前用户是否有nodeName的权限
	 * 
	 * @param request 包含cookie（用户信息）的请求
	 * @param response 无权限信息时用于重定向到登录页面
	 * @param nodeName 权限节点名称
	 * @return
	 */
	public static boolean isAccessible(HttpServletRequest request,HttpServletResponse response, String nodeName){
		String permissionUserToken =getUserToken(request); 
		return isAccessible(permissionUserToken,  response, nodeName);
	}

	/**
	 * 将权限信息转换为Html菜单
	 * 
	 * @param request
	 * @return
	 */
	public static List<Menu> getMenu(HttpServletRequest request) {
		String permissionUserToken = getUserToken(request);
		return getMenu(permissionUserToken);
	}

	/**
	 * 将权限信息转换为Html菜单
	 * 
	 * @param permissionUserToken
	 * @return
	 */
	public static List<Menu> getMenu(String permissionUserToken) {
		// An empty list is returned when neither the cache nor the server yields a record for the
		// token.
		UserPermission userPermission = getUserPermission(permissionUserToken);
		if (userPermission == null) {
			return Collections.emptyList();
		}
		return userPermission.getMenus();
	}

	/**
	 * 获取权限列表
	 * 
	 * @param request
	 * @return
	 */
	public static List<String> getNode(HttpServletRequest request) {
		String permissionUserToken = getUserToken(request);
		return getNode(permissionUserToken);
	}

	/**
	 * 获取权限列表
	 * 
	 * @param permissionUserToken
	 * @return
	 */
	public static List<String> getNode(String permissionUserToken) {
		UserPermission userPermission = getUserPermission(permissionUserToken);
		if (userPermission == null) {
			return Collections.emptyList();
		}
		return userPermission.getNodes();
	}

	/**
	 * 获取权限信息
	 * 
	 * @param request
	 * @return
	 */
	public static UserPermission getUserPermission(HttpServletRequest request) {
		String permissionUserToken = getUserToken(request);
		return getUserPermission(permissionUserToken);
	}

	/**
	 * 获取权限信息
	 * 
	 * @param permissionUserToken
	 * @return
	 */
	public static UserPermission getUserPermission(String permissionUserToken) {
		// On a miss the refresh finds no cached entry and asks the server for the full record. The
		// second get then returns what was stored, or null if the login was not successful.
		if(permissionCache.get(permissionUserToken) == null){
			updatePermissionCacheIfNecessary(permissionUserToken);
		}
		return permissionCache.get(permissionUserToken);
	}
	
	/**
	 * 获取token
	 * 
	 * @param request
	 * @return
	 */
	public static String getUserToken(HttpServletRequest request){
		String token = extractPermissionUserTokenFromCookie(request);
		// The debug token replaces the cookie only when the cookie is absent or blank, so a real
		// cookie still takes precedence in debug mode.
		if(StringUtils.isBlank(token) && IS_DEBUG){
			return DEBUG_USER_TOKEN;
		}else{
			return token;
		}
	}
	
	
	
	public static boolean isAccessible(String permissionUserToken,HttpServletResponse response, String nodeName){
		// A blank token fails before the debug shortcut, so debug access depends on getUserToken
		// having supplied DEBUG_USER_TOKEN.
		if(StringUtils.isBlank(permissionUserToken) || StringUtils.isBlank(nodeName)){
			return false;
		}
		if(IS_DEBUG){
			return true;//调试状态返回true,所有权限
		}
		UserPermission userPermission = permissionCache.get(permissionUserToken);
		if(userPermission == null){//缓存中没有权限信息
			//刷新缓存中的信息,如果仍然没有,则进入登录界面
			try {
				updatePermissionCacheIfNecessary(permissionUserToken);
				userPermission = permissionCache.get(permissionUserToken);
				if (userPermission == null) {
					// sendRedirect commits the response to the login page; the caller only sees
					// false.
					response.sendRedirect(getLoginUrl());
					return false;
				}
			} catch (IOException e) {
				logger.error("redirect failed. return false",e);
				return false;
			}
		}
		// Nodes are stored with the client system name as a prefix. For example, with client
		// system "crm" and node "order.list", only the entry "crm:order.list" matches.
		return userPermission.getNodes().contains(userPermission.getClientSystemName() +":"+ nodeName);
	}
	
	/**
	 * The cookie is cleared on the outgoing response, but getUserToken still reads the incoming
	 * request's cookie, so the right cache entry is deleted afterwards.
	 */
	public static void logout(HttpServletRequest request,HttpServletResponse response) {
		HttpSession session = request.getSession();
		if(session!=null){
			session.removeAttribute(PermissionUtil.PERMISSION_USER_TOKEN);
		}
		cleanCookie(request,response,"");
		cleanPermission(getUserToken(request));
	}
	
	/**
	 * A max age of 0 tells the browser to delete the token cookie.
	 */
	public static void cleanCookie(HttpServletRequest request,HttpServletResponse response,String cookieValue) {
		setupCookie(request, response ,cookieValue, COOKIE_MAX_AGE_CLEAN );
	}

	
	/**
	 * 在cookie中添加需要修改密码的标记
	 * @param request
	 * @param response
	 */
	public static void createNeedChangePwdCookie(HttpServletRequest request,HttpServletResponse response) {
		createCookie(request, response, COOKIE_NAME_NEED_CHANGE_PWD, "true", COOKIE_MAX_AGE_CREATE);
	}
	
	/**
	 * 清空cookie中需要修改密码的标记
	 * @param request
	 * @param response
	 */
	public static void cleanNeedChangePwdCookie(HttpServletRequest request,HttpServletResponse response) {
		// The flag is not deleted: the cookie is rewritten with an empty value and the normal
		// 30-minute lifetime.
		setupCookie(request, response, COOKIE_NAME_NEED_CHANGE_PWD,  "",COOKIE_MAX_AGE_CREATE);
	}
	
	/**
	 * Stores the permission token in cookie "t" for 30 minutes (60 * 30 seconds).
	 */
	public static void createCookie(HttpServletRequest request, HttpServletResponse response,  String cookieValue) {
		createCookie(request, response, PERMISSION_USER_TOKEN, cookieValue, COOKIE_MAX_AGE_CREATE);
	}

	public static void createCookie(HttpServletRequest request, HttpServletResponse response, String cookieName, String cookieValue,
			int maxAge) {
		setupCookie(request, response, cookieName , cookieValue, maxAge);
	}
	
	public static void setupCookie(HttpServletRequest request, HttpServletResponse response, String cookieValue, int maxAge) {
		setupCookie(request, response, PERMISSION_USER_TOKEN, cookieValue, maxAge);
	}
	
	/**
	 * The cookie is HttpOnly, has path "/", and gets a domain widened to the host's last two
	 * labels so that sibling subdomains share it.
	 */
	public static void setupCookie(HttpServletRequest request, HttpServletResponse response, String cookieName, String cookieValue, int maxAge) {
		Cookie cookie = new Cookie(cookieName, cookieValue);
        cookie.setHttpOnly(true);
		cookie.setPath("/");
		PermissionUtil.setupCookieDomain(request.getServerName(),cookie);
		cookie.setMaxAge(maxAge);
		response.addCookie(cookie);
	}
	
	/**
	 * 精确设置xxx.sample.example的cookie domain为 .sample.example
	 * @param host
	 * @param cookie
	 */
	public static void setupCookieDomain(String host, Cookie cookie) {
		logger.debug("host is: {}", host);
		if (Strings.isBlank(host)) {
			return;
		}
		
		host = host.toLowerCase();
		// Only the last two labels are kept. For example, "App.Sample.Example" becomes
		// ".sample.example", while a one-label host such as "localhost" is used unchanged.
		String[] array = host.split("\\.");
		String domain = host;
		if (array.length >= 2) {
			domain = "." + array[array.length - 2] + "." + array[array.length - 1];
		}
		cookie.setDomain(domain);
		logger.debug("set cookie domain as " + domain);
	}
	
	/**
	 * 从request中提取用户的token
	 * 
	 * @param request
	 * @see #PERMISSION_USER_TOKEN
	 * @return
	 */
	public static String extractPermissionUserTokenFromCookie(HttpServletRequest request) {
		return extractCookie(request,PERMISSION_USER_TOKEN);
	}

	/**
	 * 从request中提取指定名称的cookie值
	 * @return
	 */
	public static String extractCookie(HttpServletRequest request,String cookieName) {
		// Returns the value of the first cookie whose name matches exactly, or null when the
		// request has no cookies or none matches.
		Cookie[] cookies = request.getCookies();
		if (cookies != null && cookies.length > 0) {
			for (Cookie c : cookies) {
				if (c != null && c.getName().equals(cookieName)) {
					return c.getValue();
				}
			}
		}
		return null;
	}

	public static String getPermissionNodeName(HandlerMethod handlerMethod) {
		// The result is cached per HandlerMethod.toString(), so annotations are resolved again
		// only after 24 hours without a lookup.
		String nodeName = nodeNameCache.get(handlerMethod.toString());
		if(nodeName == null){
			Permission methodPermission = handlerMethod.getMethodAnnotation(Permission.class);
			Permission classPermission = handlerMethod.getBeanType().getAnnotation(Permission.class);
			String classNodeName = null;
			String methodNodeName = null;
			// Without a class-level nodeName, the declaring class's canonical name is used. A
			// trailing dot on an explicit name is dropped, so the join below inserts exactly one
			// dot.
			if (classPermission == null || StringUtils.isBlank(classPermission.nodeName())) {
				classNodeName = handlerMethod.getMethod().getDeclaringClass().getCanonicalName();
			} else {
				classNodeName = classPermission.nodeName();
				if (classNodeName.endsWith(".")) {
					classNodeName = classNodeName.substring(0, classNodeName.length() - 1);
				}
			}
			// Likewise, the method name is the default, and a leading dot is stripped from an
			// explicit method nodeName.
			if (methodPermission == null || StringUtils.isBlank(methodPermission.nodeName())) {
				methodNodeName = handlerMethod.getMethod().getName();
			} else {
				methodNodeName = methodPermission.nodeName();
				if (methodNodeName.startsWith(".")) {
					methodNodeName = methodNodeName.substring(1);
				}
			}
			
			// A method annotation on an unannotated class stands alone: nodeName "order.list"
			// yields "order.list". Otherwise the parts are joined; for example, class nodeName
			// "order." with an unannotated method list yields "order.list".
			if (classPermission == null && methodPermission != null) {
				nodeName = methodNodeName;
			} else {
				nodeName = new StringBuffer().append(classNodeName).append(".").append(methodNodeName).toString();
			}
			nodeNameCache.put(handlerMethod.toString(), nodeName);
		}
		// Only the returned value is trimmed; the cache keeps the untrimmed name.
		return nodeName.trim();
	}
	
	/**
	 * 获取当前登录用户的名称
	 * @return
	 */
	public static String getCurrentUserName(){
		// The request comes from WebContextUtil.getRequest().
		return getCurrentUserName(WebContextUtil.getRequest());
	}

	/**
	 * 获取当前登录用户的名称
	 * @param request
	 * @return
	 */
	public static String getCurrentUserName(HttpServletRequest request){
		String permissionUserToken = getUserToken(request);
		return getCurrentUserName(permissionUserToken);
	}
	
	/**
	 * 获取当前登录用户的名称
	 * @param permissionUserToken
	 * @return
	 */
	public static String getCurrentUserName(String permissionUserToken){
		// Reads only the cache and never contacts the server, so it returns null once the entry
		// has expired or was never loaded.
		return permissionCache.get(permissionUserToken) == null ? null : permissionCache.get(permissionUserToken).getUserName();
	}
	
	/**
	 * 获取当前登录用户的id
	 * @return
	 */
	public static long getCurrentUserId(){
		return getCurrentUserId(WebContextUtil.getRequest());
	}

	/**
	 * 获取当前登录用户的id
	 * @param request
	 * @return
	 */
	public static long getCurrentUserId(HttpServletRequest request){
		String permissionUserToken = getUserToken(request);
		return getCurrentUserId(permissionUserToken);
	}
	
	/**
	 * 获取当前登录用户的id
	 * @param permissionUserToken
	 * @return
	 */
	public static long getCurrentUserId(String permissionUserToken){
		// -1 means no cached record; like the name lookup, this never refreshes from the server.
		return permissionCache.get(permissionUserToken) == null ? -1l : permissionCache.get(permissionUserToken).getUserId();
	}

	/**
	 * 获取拥有此菜单权限的用户信息
	 * @param menuName
	 * @return
	 */
	public static List<PermissionUser> getUserListByMenuName(String menuName){
		// A null or empty cached list triggers a server call. If that call fails, the original
		// null or empty value is returned unchanged.
		List<PermissionUser> userList = menuUserCache.get(menuName);
		if(userList == null || userList.isEmpty()){
			Response response = getUserListByMenuNameFromServer(menuName);
			if(response.isSuccess()){
				// Each map under data.userList becomes a PermissionUser, and every user's id and
				// name are also copied into userIdNameCache below.
				userList = mapToBeanList((List) response.getData().get("userList"), PermissionUser.class);
				menuUserCache.put(menuName, userList);
				for (PermissionUser permissionUser:userList) {
					userIdNameCache.put( permissionUser.getId() , permissionUser.getName() );
				}
			} 
		}
		return userList;
	}

	/**
	 * 从服务器获取拥有此菜单权限的用户信息
	 * @param menuName
	 * @return
	 */
	private static Response getUserListByMenuNameFromServer(String menuName){
		// Posts the menuName and the debug flag to user_of_menu and parses the reply body as a
		// Response.
		Map<String, String> param = new HashMap<String, String>(2);
		param.put("menuName",menuName);
		param.put("debug", IS_DEBUG.toString());
		return JsonUtil.load(HttpUtil.postResponseWithParameterMap(getUrl(USER_OF_MENU),param,HEADER_MAP) , Response.class);
	}
	
	/**
	 * 获取单个用户的用户名称
	 * @param permissionUserId
	 * @return
	 */
	public static String getUserNameById(long permissionUserId){
		// A missing or blank name reloads the whole id-to-name map from the server and then reads
		// the cache again, returning null if the id is still unknown.
		String name = userIdNameCache.get(permissionUserId);
		if( StringUtils.isBlank(name) ){
			updateIdUserNameCache();
		}
		return userIdNameCache.get(permissionUserId);
	}
	
	private static void updateIdUserNameCache() {
		Map<String, String> param = new HashMap<String, String>(2);
		param.put("debug", IS_DEBUG.toString());
		Response response = JsonUtil.load(HttpUtil.postResponseWithParameterMap(getUrl(USER_ID_MAP),param,HEADER_MAP) , Response.class);
		if(response.isSuccess()){
			// Each element supplies "id" and "name". The id is parsed from its string form, so the
			// Integer 42 and the string "42" both become 42L.
			List<Map<String, Object>> list = (List<Map<String, Object>>) response.getData().get("userIdName");
			for (Map<String, Object> map:list) {
				userIdNameCache.put( Long.valueOf(map.get("id").toString()) , map.get("name").toString() );
			}
		}
	}

	/**
	 * 清除用户权限缓存
	 * @param permissionUserToken
	 */
	public static void cleanPermission(String permissionUserToken) {
		// The debug record is re-added right after the delete, so the debug token stays usable
		// even when it is the token being cleared.
		permissionCache.del(permissionUserToken);
		addDebugUserPermission();
	}
	
	public static String getLoginUrl(){
		// The setting is read on every call, and API_HOST is used only when permission.login.host
		// is absent (null).
		String loginHost = ConfigPropertiesUtil.getValue("permission.login.host");
		loginHost = loginHost == null ? API_HOST : loginHost;
		return getUrl(loginHost, LOGIN);
	}
	
	public static String getChangePwdUrl(){
		String loginHost = ConfigPropertiesUtil.getValue("permission.login.host");
		loginHost = loginHost == null ? API_HOST : loginHost;
		return getUrl(loginHost, CHANGE_PWD);
	}
	
	/**
	 * 如果需要,则向服务器获取更新的权限
	 * @param permissionUserToken
	 */
	private static void updatePermissionCacheIfNecessary(String permissionUserToken) {
		UserPermission permission = permissionCache.get(permissionUserToken);
		Map<String, String> param = new HashMap<String, String>();
		param.put(PARAM_NAME_USER_TOKEN, permissionUserToken);
		// A last request time of -1 marks a full load for a token with no cached record.
		param.put(LAST_REQUEST_TIME, "-1");
		// With a cached record, check_new is asked whether it changed since its requestTime. A
		// reply of "update" in any case refetches the record, "clear" drops it, and any other
		// reply leaves the cache as it is.
		if (permission != null) {
			param.put("debug", IS_DEBUG.toString());
			param.put(LAST_REQUEST_TIME, permission.getRequestTime());
			String action = HttpUtil.postResponseWithParameterMap(getUrl(API_CHECK_NEW_URL),param,HEADER_MAP);
			if(StringUtils.equalsIgnoreCase(action, ACTION_UPDATE)){
				getUserPermission(param);
			}else if(StringUtils.equalsIgnoreCase(action, ACTION_CLEAR)){
				cleanPermission(permissionUserToken);
			}
		}else {
			getUserPermission(param);
		}
	}

	private static UserPermission getUserPermission(Map<String, String> param) {
		// This adds the debug flag to the caller's own map.
		param.put("debug", IS_DEBUG.toString());
		// An empty UserPermission is the fallback when the server fails or data.permission is not
		// a map. Callers therefore always get a non-null object, and its isLoginSuccess decides
		// caching below.
		UserPermission permission = new UserPermission();
		String response = HttpUtil.postResponseWithParameterMap(getUrl(API_PERMISSION_URL),param,HEADER_MAP);
		Response responseBean = JsonUtil.load(response, Response.class);
		if (responseBean.isSuccess()) {
			Object data = responseBean.getData(PERMISSION_FIELD_NAME);
			if (data != null && data instanceof Map) {
				permission = mapToBean((Map) data, UserPermission.class);
			}
		} else {
			String message = "服务端返回内容:" + response;
			// Adds the URI of the request being handled, when ThreadDebugInfo has one, so the
			// failure can be traced to its call.
			if (ThreadDebugInfo.get() != null && ThreadDebugInfo.get().getRequest() != null) {
				message = "处理" + ThreadDebugInfo.get().getRequest().getRequestURI() + "时，" + message;
			}
			logger.error(message, new RuntimeException("不能从权限服务器获取用户的权限"));
		}
		logger.debug("permission:{}", permission);
		// The record is cached under the token the server returned, not the one sent. On failure,
		// the sent token's entry is removed so that an outdated record is not kept.
		if (permission.isLoginSuccess()) {
			permissionCache.put(permission.getUserToken(), permission);
		}else if(StringUtils.isNotBlank(param.get(PARAM_NAME_USER_TOKEN))){
			permissionCache.del(param.get(PARAM_NAME_USER_TOKEN));
		}
		return permission;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T> T mapToBean(Map<Object, Object> data, Class<T> klass) {
		try {
			T bean = klass.newInstance();
			for (Map.Entry<Object, Object> entry : data.entrySet()) {
				// Keys are matched to bean properties by name, and keys with no matching property
				// are skipped.
				PropertyDescriptor propertyDescriptor = BeanUtils.getPropertyDescriptor(klass, entry.getKey().toString());
				if (propertyDescriptor != null) {
					Object value = entry.getValue();
					Class<?> fieldType = propertyDescriptor.getPropertyType();

					// A non-empty list whose first element is a map, bound for a List property, is
					// converted element by element. For example, a List<Menu> field receives Menu
					// beans. The first test excludes Object-typed properties, since Object is
					// assignable from Map.
					if (!fieldType.isAssignableFrom(Map.class) && value instanceof List
							&& ((List) value).size() > 0 && ((List) value).get(0) instanceof Map
							&& fieldType.isAssignableFrom(List.class)) {
						try {
							// The element type comes from the field declared directly on klass
							// with the property's name. If that lookup or the conversion throws,
							// the raw list of maps is kept.
							fieldType = (Class<?>) ((ParameterizedType) klass.getDeclaredField(propertyDescriptor.getName())
									.getGenericType()).getActualTypeArguments()[0];
							value = mapToBeanList((List<Map>) value, fieldType);
						} catch (Exception e) {
						}
					}
					// Any setter failure, including a type mismatch or a missing setter, is
					// wrapped in the RuntimeException below, which names the target class.
					propertyDescriptor.getWriteMethod().invoke(bean, value);
				}
			}

			return bean;
		} catch (Exception e) {
			throw new RuntimeException("将map转为" + klass.getName() + "时出现错误", e);
		}
	}

	private static <T> List<T> mapToBeanList(List<Map> value, Class<?> type) {
		// Order is preserved, and each element goes through mapToBean, so one bad element fails
		// the whole list.
		List list = new ArrayList(value.size());
		for (Map map : value) {
			list.add(mapToBean(map, type));
		}
		return list;
	}

	private static String getUrl(String uri) {
		return getUrl(API_HOST, uri);
	}

	
	public static String getUrl(String host, String uri) {

		StringBuffer buffer = new StringBuffer(host.length() + uri.length());
		if (host.endsWith("/")) {
			host = host.substring(0, host.length() - 1);
		}
		buffer.append(host);
		buffer.append("/");
		if (uri.startsWith("/")) {
			uri = uri.substring(1);
		}
		buffer.append(uri);
		return buffer.toString();
	}

	/**
	 * 添加调试用户的权限缓存信息
	 */
	private static void addDebugUserPermission() {
		// Nothing is added outside debug mode. The debug record has only an id and a name, so
		// isAccessible grants access through its debug shortcut, not through a node list.
		if (IS_DEBUG) {
			UserPermission permission = new UserPermission();
			permission.setUserId(DEBUG_USER_ID);
			permission.setUserName(DEBUG_USER_NAME);
			permissionCache.put(DEBUG_USER_TOKEN, permission);
			userIdNameCache.put(DEBUG_USER_ID, DEBUG_USER_NAME);
		}
	}
}
