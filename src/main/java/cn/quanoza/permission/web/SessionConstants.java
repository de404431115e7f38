/*
 * Attribute keys under which the filter stores the current user's id and name.
 */
package cn.quanoza.permission.web;

public class SessionConstants {
	public static final String USER_ID="userId";
	public static final String USER_NAME="userName";
	@Deprecated
	public static final String USER_ID_0="uid";
	@Deprecated
	public static final String USER_ID_1="user_id";
}
