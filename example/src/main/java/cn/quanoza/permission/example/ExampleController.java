/*
 * Spring MVC controller that exercises the permission library through static PermissionUtil calls
 * for login, logout, current-user data, menus and user lookups. The class carries the "demo"
 * permission node, and /login and /logout are marked as not needing permission. Handlers that
 * produce text go through write, which sets an HTML UTF-8 content type. The others return objects
 * through @ResponseBody.
 */
package cn.quanoza.permission.example;

import cn.quanoza.permission.Menu;
import cn.quanoza.permission.PermissionUser;
import cn.quanoza.permission.PermissionUtil;
import cn.quanoza.permission.UserPermission;
import cn.quanoza.permission.web.NoNeedPermission;
import cn.quanoza.permission.web.Permission;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@Permission(nodeName = "demo")
public class ExampleController {

	private Logger logger = LoggerFactory.getLogger(ExampleController.class);

	@NoNeedPermission
	@RequestMapping("/login")
	public void login(@RequestParam(required = false) String loginName, @RequestParam(required = false) String password,
			HttpServletRequest request, HttpServletResponse response) throws IOException {
		// A missing loginName means the form was not submitted, so the form is shown instead of
		// calling login. A submitted form may still have a null password.
		if (loginName == null) {
			write(response, "<form method=post>用户名 <input name=loginName> 密码 <input name=password type=password> <button>登录</button></form>");
			return;
		}
		UserPermission userPermission = PermissionUtil.login(loginName, password, request);
		if (userPermission.isLoginSuccess()) {
			// The user token is stored in a cookie only after a successful login.
			PermissionUtil.createCookie(request, response, userPermission.getUserToken());
			write(response, "登录成功: " + userPermission.getUserName());
		} else {
			write(response, "登录失败: 用户名或密码错误");
		}
	}

	@NoNeedPermission
	@RequestMapping("/logout")
	public void logout(HttpServletRequest request, HttpServletResponse response) throws IOException {
		PermissionUtil.logout(request, response);
		write(response, "已退出");
	}

	@RequestMapping("/report")
	public void report(HttpServletResponse response) throws IOException {
		logger.info("查看报表");
		write(response, "<h1>报表</h1>当前用户: " + PermissionUtil.getCurrentUserName());
	}

	@ResponseBody
	@RequestMapping("/report/data")
	public Map<String, Long> reportData() {
		// Returns a one-entry immutable map keyed "userId".
		return Collections.singletonMap("userId", PermissionUtil.getCurrentUserId());
	}

	@ResponseBody
	@RequestMapping("/menu")
	public List<Menu> menu(HttpServletRequest request) {
		return PermissionUtil.getMenu(request);
	}

	@ResponseBody
	@RequestMapping("/users")
	public List<PermissionUser> users(@RequestParam String menuName) {
		return PermissionUtil.getUserListByMenuName(menuName);
	}

	@ResponseBody
	@RequestMapping("/users/{id}/name")
	public Map<String, String> userName(@PathVariable long id) {
		return Collections.singletonMap("name", PermissionUtil.getUserNameById(id));
	}

	private void write(HttpServletResponse response, String html) throws IOException {
		// The content type is set before getWriter so that the writer encodes the Chinese text as
		// UTF-8.
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().write(html);
	}
}
