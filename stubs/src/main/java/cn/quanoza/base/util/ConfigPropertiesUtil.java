/*
 * 代替品: 代替作者的 cn.quanoza.base.util.ConfigPropertiesUtil (无法获得),只有本项目调用的方法
 */
package cn.quanoza.base.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 读取classpath中的config.properties
 */
public class ConfigPropertiesUtil {

	private static final Properties PROPERTIES = new Properties();

	static {
		try (InputStream in = ConfigPropertiesUtil.class.getClassLoader().getResourceAsStream("config.properties")) {
			if (in != null) {
				PROPERTIES.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new RuntimeException("不能读取config.properties", e);
		}
	}

	/**
	 * 配置项的值,没有该配置项时返回null
	 */
	public static String getValue(String key) {
		return PROPERTIES.getProperty(key);
	}
}
