/*
 * Starts an embedded Jetty server on port 8080 that serves Spring MVC through one
 * DispatcherServlet built from an annotation-configured context. main registers the MVC
 * configuration and the controller in that context, adds two permission filters to the servlet
 * context, and mounts the servlet at the root path. WebConfig adds the permission interceptor, so
 * controller methods run behind both the filters and the interceptor.
 */
package cn.quanoza.permission.example;

import cn.quanoza.permission.web.PermissionFilter;
import cn.quanoza.permission.web.PermissionInterceptor;
import cn.quanoza.permission.web.PermissionUserNameInMDCFilter;

import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 示例应用: 在内嵌的Jetty上用Spring MVC接入权限库,端口8080
 */
public class ExampleApp {

	@Configuration
	@EnableWebMvc
	public static class WebConfig implements WebMvcConfigurer {
		@Override
		public void addInterceptors(InterceptorRegistry registry) {
			registry.addInterceptor(new PermissionInterceptor()).addPathPatterns("/**");
		}
	}

	public static void main(String[] args) throws Exception {
		AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
		context.register(WebConfig.class, ExampleController.class);
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		// Both filters map only REQUEST dispatches, so forwards, includes and error dispatches
		// skip them.
		handler.addFilter(PermissionFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		handler.addFilter(PermissionUserNameInMDCFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		handler.addServlet(new ServletHolder(new DispatcherServlet(context)), "/");
		Server server = new Server(8080);
		server.setHandler(handler);
		server.start();
		server.join();
	}
}
