/*
 * Bean holding a user's numeric id and name, as returned by the user lookups.
 */
package cn.quanoza.permission;

/**
 * 权限服务器中的用户信息
 */
public class PermissionUser {
	private long id;
	private String name;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
