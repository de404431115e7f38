/*
 * 代替品: 代替作者的 cn.quanoza.base.lang.Strings (无法获得),只有本项目调用的方法,由commons-lang完成
 */
package cn.quanoza.base.lang;

import org.apache.commons.lang.StringUtils;

public class Strings {

	public static boolean isBlank(String str) {
		return StringUtils.isBlank(str);
	}
}
