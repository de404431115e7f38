/*
 * 代替品: 代替作者的 cn.quanoza.base.lang.Strings (无法获得),只有本项目调用的方法
 */
package cn.quanoza.base.lang;

public class Strings {

	public static boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}
}
