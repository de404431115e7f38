/*
 * 代替品: 代替中央权限服务器(无法获得)。由JDK的com.sun.net.httpserver提供PermissionUtil调用的四个api,
 * 数据(客户端、用户、权限节点、菜单)来自数据文件,登录发放的token只保存在内存中。
 * 启动: mvn -q exec:java -Dexec.mainClass=cn.quanoza.stub.PermissionServer [-Dexec.args="端口 数据文件"]
 */
package cn.quanoza.stub;

import cn.quanoza.base.util.JsonUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.StreamUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

@SuppressWarnings("unchecked")
public class PermissionServer {

	/**
	 * 客户端token与客户端系统名称的映射
	 */
	private final Map<String, String> clientSystemNames = new HashMap<String, String>();

	private final List<Map<String, Object>> users;

	/**
	 * 登录时发放的token与用户的映射
	 */
	private final Map<String, Map<String, Object>> tokenUsers = new ConcurrentHashMap<String, Map<String, Object>>();

	public PermissionServer(Map<String, Object> data) {
		for (Map<String, Object> client : (List<Map<String, Object>>) data.get("clients")) {
			clientSystemNames.put((String) client.get("token"), (String) client.get("systemName"));
		}
		users = (List<Map<String, Object>>) data.get("users");
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		String dataFile = args.length > 1 ? args[1] : "stubs/permission-data.json";
		PermissionServer permissionServer = new PermissionServer(JsonUtil.load(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8), Map.class));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/api/", permissionServer::handle);
		server.start();
		System.out.println("权限服务器代替品已启动: http://localhost:" + port);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> param = new HashMap<String, String>();
		for (String pair : StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8).split("&")) {
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2) {
				param.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
			}
		}
		String clientSystemName = clientSystemNames.get(exchange.getRequestHeaders().getFirst("api_token"));
		String path = exchange.getRequestURI().getPath();
		Map<String, Object> data = new HashMap<String, Object>();
		String answer;
		if (clientSystemName == null) {
			answer = "{\"success\":false,\"message\":\"api_token不正确\"}";
		} else if (path.equals("/api/permission")) {
			data.put("permission", permission(param, clientSystemName));
			answer = success(data);
		} else if (path.equals("/api/check_new")) {
			answer = tokenUsers.containsKey(String.valueOf(param.get("permissionUserToken"))) ? "none" : "clear";
		} else if (path.equals("/api/user_of_menu")) {
			List<Map<String, Object>> userList = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> user : users) {
				for (Map<String, Object> menu : (List<Map<String, Object>>) user.get("menus")) {
					if (menu.get("name").equals(param.get("menuName"))) {
						userList.add(idName(user));
						break;
					}
				}
			}
			data.put("userList", userList);
			answer = success(data);
		} else if (path.equals("/api/user_id_map")) {
			List<Map<String, Object>> userIdName = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> user : users) {
				userIdName.add(idName(user));
			}
			data.put("userIdName", userIdName);
			answer = success(data);
		} else {
			answer = "{\"success\":false,\"message\":\"没有这个api\"}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * 用登录名和密码登录并发放新token,或者按已发放的token取用户的权限
	 */
	private Map<String, Object> permission(Map<String, String> param, String clientSystemName) {
		String token = param.get("permissionUserToken");
		Map<String, Object> user = token == null ? null : tokenUsers.get(token);
		if (param.containsKey("loginName")) {
			for (Map<String, Object> candidate : users) {
				if (candidate.get("loginName").equals(param.get("loginName")) && candidate.get("password").equals(param.get("password"))) {
					user = candidate;
					token = UUID.randomUUID().toString().replace("-", "");
					tokenUsers.put(token, user);
				}
			}
		}
		Map<String, Object> permission = new LinkedHashMap<String, Object>();
		permission.put("loginSuccess", user != null);
		if (user != null) {
			permission.put("userToken", token);
			permission.put("userId", user.get("id"));
			permission.put("userName", user.get("name"));
			permission.put("clientSystemName", clientSystemName);
			permission.put("requestTime", String.valueOf(System.currentTimeMillis()));
			permission.put("nodes", user.get("nodes"));
			permission.put("menus", user.get("menus"));
		}
		return permission;
	}

	private static Map<String, Object> idName(Map<String, Object> user) {
		Map<String, Object> idName = new HashMap<String, Object>();
		idName.put("id", user.get("id"));
		idName.put("name", user.get("name"));
		return idName;
	}

	private static String success(Map<String, Object> data) {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("success", true);
		response.put("data", data);
		return JsonUtil.dump(response);
	}
}
