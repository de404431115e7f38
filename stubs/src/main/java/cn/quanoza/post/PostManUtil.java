/*
 * 代替品: 代替作者的邮件服务 cn.quanoza.post.PostManUtil (无法获得),邮件只写入日志(error级别)
 */
package cn.quanoza.post;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostManUtil {

	private static Logger logger = LoggerFactory.getLogger(PostManUtil.class);

	public static void sendErrorMail(String subject, String content, Exception exception) {
		logger.error("错误邮件: " + subject + "\n" + content, exception);
	}
}
