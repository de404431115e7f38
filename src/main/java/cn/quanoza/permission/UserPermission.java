/*
 * Mutable bean carrying a login result: user id, name and token, a success flag, client system
 * name, request time as text, permission node names and menus. The example controller reads
 * loginSuccess to choose between the success and failure pages, and it passes userToken on to the
 * cookie.
 */
package cn.quanoza.permission;

import java.util.List;

/**
 * 用户的权限信息
 */
public class UserPermission {
	private long userId;
	private String userName;
	private String userToken;
	/**
	 * Defaults to false, so an instance whose flag was never set counts as a failed login.
	 */
	private boolean loginSuccess;
	private String clientSystemName;
	private String requestTime;
	private List<String> nodes;
	private List<Menu> menus;

	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getUserToken() {
		return userToken;
	}
	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}
	public boolean isLoginSuccess() {
		return loginSuccess;
	}
	public void setLoginSuccess(boolean loginSuccess) {
		this.loginSuccess = loginSuccess;
	}
	public String getClientSystemName() {
		return clientSystemName;
	}
	public void setClientSystemName(String clientSystemName) {
		this.clientSystemName = clientSystemName;
	}
	public String getRequestTime() {
		return requestTime;
	}
	public void setRequestTime(String requestTime) {
		this.requestTime = requestTime;
	}
	public List<String> getNodes() {
		return nodes;
	}
	public void setNodes(List<String> nodes) {
		this.nodes = nodes;
	}
	public List<Menu> getMenus() {
		return menus;
	}
	public void setMenus(List<Menu> menus) {
		this.menus = menus;
	}
}
