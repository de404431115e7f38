/*
 * Starts the stub permission server once and logs users in through PermissionUtil to get tokens.
 * It then builds mock requests that carry the token cookie and passes them to
 * PermissionInterceptor, the two filters and the static PermissionUtil methods. The assertions
 * check the refusal bodies, redirects, request and session attributes, MDC values and server
 * lookups. Every test shares the one server and its in-memory tokens. The debug test switches the
 * static PermissionUtil.IS_DEBUG on and must switch it off again. The expected ids, names and node
 * grants rest on users zhangsan and lisi in the stub data file.
 */
package cn.quanoza.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.quanoza.permission.web.NoNeedPermission;
import cn.quanoza.permission.web.Permission;
import cn.quanoza.permission.web.PermissionFilter;
import cn.quanoza.permission.web.PermissionInterceptor;
import cn.quanoza.permission.web.PermissionUserNameInMDCFilter;
import cn.quanoza.permission.web.ResponseType;
import cn.quanoza.stub.PermissionServer;

import java.util.Arrays;

import javax.servlet.http.Cookie;

import org.jboss.logging.MDC;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.method.HandlerMethod;

/**
 * 经由stubs中的权限服务器代替品(端口见config.properties)测试各项功能
 */
public class PermissionTest {

	@Permission(nodeName = "demo")
	public static class DemoController {
		@NoNeedPermission
		public void password() {}
		public void menu() {}
		public void report() {}
		@ResponseBody
		public void reportData() {}
		@Permission(responseType = ResponseType.JSON)
		public void users() {}
		@Permission(responseType = ResponseType.REDIRECT)
		public void userName() {}
	}

	public static class PlainController {
		public void list() {}
		@Permission(nodeName = ".alone")
		public void alone() {}
	}

	/**
	 * The trailing dot of dot. and the leading dot of .x are expected to join into the single-dot
	 * name dot.x.
	 */
	@Permission(nodeName = "dot.")
	public static class DottedController {
		@Permission(nodeName = ".x")
		public void x() {}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		PermissionServer.main(new String[] { "8091", "stubs/permission-data.json" });
	}

	private static String login(String loginName, String password) {
		// Each call logs in again, and the stub server hands out a new token every time.
		return PermissionUtil.login(loginName, password, new MockHttpServletRequest()).getUserToken();
	}

	/**
	 * A null token gives an anonymous request with no cookie. The token goes only into the cookie,
	 * never into the session.
	 */
	private static MockHttpServletRequest request(String uri, String token) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
		if (token != null) {
			request.setCookies(new Cookie(PermissionUtil.PERMISSION_USER_TOKEN, token));
		}
		return request;
	}

	private static HandlerMethod handler(Object controller, String method) throws Exception {
		// Looks the method up by name with no parameter types, so every controller method used
		// here takes no arguments.
		return new HandlerMethod(controller, controller.getClass().getMethod(method));
	}

	/**
	 * 由拦截器处理对controller的method的请求,检查是否放行,返回响应
	 */
	private static MockHttpServletResponse preHandle(MockHttpServletRequest request, Object controller, String method, boolean accessible) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Fails the test unless preHandle returns accessible. The response is returned so that
		// callers can check the body or redirect written on refusal.
		assertEquals(accessible, new PermissionInterceptor().preHandle(request, response, handler(controller, method)));
		return response;
	}

	@Test
	public void loginPutsTokenIntoSessionAndCookie() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		UserPermission permission = PermissionUtil.login("zhangsan", "zhangsan123", request);
		assertTrue(permission.isLoginSuccess());
		assertEquals(1, permission.getUserId());
		assertEquals("张三", permission.getUserName());
		assertEquals(permission.getUserToken(), request.getSession().getAttribute(PermissionUtil.PERMISSION_USER_TOKEN));
		// For the server name a.b.example, the cookie domain is expected to be .b.example.
		request.setServerName("a.b.example");
		MockHttpServletResponse response = new MockHttpServletResponse();
		PermissionUtil.createCookie(request, response, permission.getUserToken());
		Cookie cookie = response.getCookie(PermissionUtil.PERMISSION_USER_TOKEN);
		assertEquals(permission.getUserToken(), cookie.getValue());
		assertEquals(".b.example", cookie.getDomain());

		MockHttpServletRequest wrong = new MockHttpServletRequest();
		assertFalse(PermissionUtil.login("zhangsan", "wrong", wrong).isLoginSuccess());
		// A failed login is expected to create no session; getSession(false) returns null only
		// when none exists.
		assertNull(wrong.getSession(false));
	}

	@Test
	public void interceptorGrantsOrRefusesAsDeclared() throws Exception {
		// lisi is expected to hold demo.menu but none of demo.report, demo.reportData, demo.users
		// or demo.userName.
		String token = login("lisi", "lisi123");
		DemoController demo = new DemoController();
		preHandle(request("/menu", token), demo, "menu", true);
		assertEquals("<h1>没有权限</h1><input type=hidden value=demo.report>",
				preHandle(request("/report", token), demo, "report", false).getContentAsString());
		assertEquals("{\"node\":\"demo.reportData\",\"success\":false,\"message\":\"没有权限\"}",
				preHandle(request("/report/data", token), demo, "reportData", false).getContentAsString());
		assertTrue(preHandle(request("/users", token), demo, "users", false).getContentAsString().contains("\"node\":\"demo.users\""));
		assertEquals(PermissionUtil.FORBIDDEN_URL, preHandle(request("/name", token), demo, "userName", false).getRedirectedUrl());
		// PlainController.list has no rule configured for its node, so it is refused with an
		// explanatory message instead of the no-permission page.
		assertTrue(preHandle(request("/list", token), new PlainController(), "list", false).getContentAsString().startsWith("您当前访问的节点没有配置权限规则"));
		// 没有token时转到登录页,权限服务器不认识的token也一样
		assertEquals("http://localhost:8091/login", preHandle(request("/menu", null), demo, "menu", false).getRedirectedUrl());
		// A token the server has never issued is expected to be treated like no token at all.
		assertEquals("http://localhost:8091/login", preHandle(request("/menu", "unknown"), demo, "menu", false).getRedirectedUrl());
		// @NoNeedPermission lets the request through even without any token.
		preHandle(request("/password", null), demo, "password", true);
	}

	@Test
	public void nodeNameFollowsAnnotations() throws Exception {
		assertEquals("demo.report", PermissionUtil.getPermissionNodeName(handler(new DemoController(), "report")));
		assertEquals(PlainController.class.getCanonicalName() + ".list", PermissionUtil.getPermissionNodeName(handler(new PlainController(), "list")));
		assertEquals("alone", PermissionUtil.getPermissionNodeName(handler(new PlainController(), "alone")));
		assertEquals("dot.x", PermissionUtil.getPermissionNodeName(handler(new DottedController(), "x")));
	}

	@Test
	public void filtersExposeCurrentUser() throws Exception {
		String token = login("zhangsan", "zhangsan123");
		PermissionUtil.cleanPermission(token);
		MockHttpServletRequest request = request("/report", token);
		MockFilterChain chain = new MockFilterChain();
		new PermissionFilter().doFilter(request, new MockHttpServletResponse(), chain);
		// MockFilterChain records the request only when the filter passed it on, so a non-null
		// value means the request was let through.
		assertNotNull(chain.getRequest());
		for (String key : Arrays.asList("userId", "uid", "user_id")) {
			// The expected value is 1L because the attribute is expected to be a Long; an Integer
			// 1 would not be equal to it.
			assertEquals(1L, request.getAttribute(key));
			assertEquals(1L, request.getSession().getAttribute(key));
		}
		assertEquals("张三", request.getAttribute("userName"));
		assertEquals("张三", request.getSession().getAttribute("userName"));

		new PermissionUserNameInMDCFilter().doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
		// userName is expected to remain in this thread's MDC after the filter returns.
		assertEquals("张三", MDC.get("userName"));

		// The no-argument getters read the request bound to the current thread. It is bound here
		// and reset afterwards so it does not reach later code on this thread.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		assertEquals("张三", PermissionUtil.getCurrentUserName());
		assertEquals(1L, PermissionUtil.getCurrentUserId());
		RequestContextHolder.resetRequestAttributes();
	}

	@Test
	public void menusNodesAndUsersComeFromServer() {
		String token = login("zhangsan", "zhangsan123");
		// Index 1 is zhangsan's second menu in the stub data.
		assertEquals("用户", PermissionUtil.getMenu(token).get(1).getName());
		// Node entries are expected in the form system name, colon, node name, as in
		// example:demo.report.
		assertTrue(PermissionUtil.getNode(request("/", token)).contains("example:demo.report"));
		assertEquals("example", PermissionUtil.getUserPermission(token).getClientSystemName());

		// These lookups take no token. Only one user holds the 用户 menu, while the second user
		// holding 报表 has id 2.
		assertEquals(1, PermissionUtil.getUserListByMenuName("用户").size());
		assertEquals(2, PermissionUtil.getUserListByMenuName("报表").get(1).getId());
		assertEquals("李四", PermissionUtil.getUserNameById(2));
	}

	@Test
	public void logoutClearsCookieAndCache() throws Exception {
		String token = login("zhangsan", "zhangsan123");
		MockHttpServletRequest request = request("/logout", token);
		// request() sets only the cookie, so the session token is added by hand so that logout has
		// one to remove.
		request.getSession().setAttribute(PermissionUtil.PERMISSION_USER_TOKEN, token);
		MockHttpServletResponse response = new MockHttpServletResponse();
		PermissionUtil.logout(request, response);
		// A max age of 0 tells the browser to delete the cookie.
		assertEquals(0, response.getCookie(PermissionUtil.PERMISSION_USER_TOKEN).getMaxAge());
		assertNull(request.getSession().getAttribute(PermissionUtil.PERMISSION_USER_TOKEN));
		// After logout, the old token is expected to resolve to no user name.
		assertNull(PermissionUtil.getCurrentUserName(token));
	}

	@Test
	public void needChangePwdCookieRedirectsToChangePwd() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		MockHttpServletResponse response = new MockHttpServletResponse();
		PermissionUtil.createNeedChangePwdCookie(request, response);
		MockHttpServletRequest next = request("/report", null);
		// The flag cookie is copied from one response onto a new request, as a browser would send
		// it back.
		next.setCookies(response.getCookie(PermissionUtil.COOKIE_NAME_NEED_CHANGE_PWD));
		DemoController demo = new DemoController();
		// Even the @NoNeedPermission method is refused while the flag cookie is present, with a
		// redirect to the change-password page.
		assertEquals("http://localhost:8091/user/update/password", preHandle(next, demo, "password", false).getRedirectedUrl());
		next.setRequestURI("/user/update/password");
		// On the change-password URI itself, the same flagged request is expected to pass.
		preHandle(next, demo, "password", true);

		response = new MockHttpServletResponse();
		PermissionUtil.cleanNeedChangePwdCookie(request, response);
		next.setRequestURI("/report");
		// cleanNeedChangePwdCookie writes a replacement cookie; once that cookie is on the
		// request, /report is expected to pass again.
		next.setCookies(response.getCookie(PermissionUtil.COOKIE_NAME_NEED_CHANGE_PWD));
		preHandle(next, demo, "password", true);
	}

	@Test
	public void debugModeGrantsDebugUserEverything() throws Exception {
		// IS_DEBUG is static and shared with the other tests, so the finally block switches it off
		// even when an assertion fails.
		PermissionUtil.IS_DEBUG = true;
		try {
			PermissionUtil.cleanPermission(null);
			MockHttpServletRequest request = request("/list", null);
			// With no token, debug mode is expected to report the fixed debug user and to let the
			// unconfigured list node through.
			assertEquals(999999999L, PermissionUtil.getCurrentUserId(request));
			assertEquals("测试用户", PermissionUtil.getCurrentUserName(request));
			preHandle(request, new PlainController(), "list", true);
		} finally {
			PermissionUtil.IS_DEBUG = false;
			PermissionUtil.cleanPermission(PermissionUtil.DEBUG_USER_TOKEN);
		}
	}
}
