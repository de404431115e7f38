/*
 * Ways the permission interceptor answers a refused request.
 */
package cn.quanoza.permission.web;

public enum ResponseType {
	HTML,REDIRECT,JSON
}
