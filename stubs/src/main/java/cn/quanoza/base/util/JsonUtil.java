/*
 * 代替品: 代替作者的 cn.quanoza.base.util.JsonUtil (无法获得),只有本项目调用的方法,由Jackson完成
 */
package cn.quanoza.base.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * json串转为对象,不是json时抛出异常
	 */
	public static <T> T load(String json, Class<T> klass) {
		try {
			return MAPPER.readValue(json, klass);
		} catch (Exception e) {
			throw new RuntimeException("不能将内容转为" + klass.getName() + ": " + json, e);
		}
	}

	public static String dump(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (Exception e) {
			throw new RuntimeException("不能将对象转为json", e);
		}
	}
}
