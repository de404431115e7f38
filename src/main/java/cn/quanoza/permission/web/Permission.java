package cn.quanoza.permission.web;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注权限节点信息,可标注在Controller的类或方法上
 */
@Target( { ElementType.TYPE,ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Permission {
	/**
	 * 权限点名称
	 */
	String nodeName() default "";
	/**
	 * 发送给客户端的响应类型,请与客户端明确协定正确的值
	 */
	ResponseType responseType() default ResponseType.HTML;
}
