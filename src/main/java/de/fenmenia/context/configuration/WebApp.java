/*
 * Bootstraps the servlet application, building the root context from RootContextConfiguration and
 * the dispatcher servlet's context from WebConfiguration. Before the root context is registered,
 * it layers classpath properties files into that context's environment, switches the PRODUCTION
 * profile on and keeps the environment in a field. The superclass startup creates the root context
 * before it registers the dispatcher, so getServletMappings and the logging setup in onStartup can
 * read that field. It also adds a request context listener, allows unlimited multipart uploads and
 * offers helpers that read the runtime and network enums.
 */
package de.fenmenia.context.configuration;

import de.fenmenia.context.logging.FenmeniaLogging;

import java.io.IOException;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePropertySource;
import org.springframework.util.ObjectUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.support.AbstractAnnotationConfigDispatcherServletInitializer;

/**
 * Derives from {@link AbstractAnnotationConfigDispatcherServletInitializer} and registers the spring dispatcher servlet. The lifecycle of the dispatcher servlet
 * itself is managed by spring.<br>
 * For the registration of the {@link RequestContextListener} custom configuration is necessary.
 *
 */
public class WebApp extends AbstractAnnotationConfigDispatcherServletInitializer {

  public static final String ENVIRONMENT_RUNTIME = "environment.runtime";
  public static final String ENVIRONMENT_NETWORK = "environment.network";

  private static final Logger LOG = LoggerFactory.getLogger(WebApp.class);
  /**
   * Set only by createRootApplicationContext and null before that runs.
   */
  private ConfigurableEnvironment environment;

  @Override
  protected Class<?>[] getRootConfigClasses() {
    return new Class[] {RootContextConfiguration.class};
  }

  @Override
  protected Class<?>[] getServletConfigClasses() {
    return new Class[] {WebConfiguration.class};
  }

  @Override
  protected String[] getServletMappings() {
    String urlPattern = environment.getProperty("webservice.rest.prefix", "/");
    if (!urlPattern.equals("/") && !urlPattern.endsWith("/*")) {
      urlPattern = urlPattern + "/*";
    }
    LOG.info("mapping dispatcher servlet to path {}", urlPattern);
    return new String[] {urlPattern};
  }

  @Override
  protected WebApplicationContext createRootApplicationContext() {
    Class<?>[] rootConfigClasses = getRootConfigClasses();
    if (!ObjectUtils.isEmpty(rootConfigClasses)) {
      AnnotationConfigWebApplicationContext rootAppContext = new AnnotationConfigWebApplicationContext();
      environment = rootAppContext.getEnvironment();
      PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
      try {
        for (Resource resource : resolver.getResources("classpath*:/spring/default-*.properties")) {
          LOG.info("Adding PropertySource " + resource);
          // addAfter always inserts directly behind systemEnvironment, so each later source
          // outranks the earlier ones: application.properties overrides
          // environment-<stage>.properties, which overrides the defaults, while system properties
          // and environment variables override them all.
          environment.getPropertySources().addAfter("systemEnvironment", new ResourcePropertySource(resource));
        }

        // Read after the defaults are loaded, so environment.runtime may come from them, from
        // system properties or from environment variables, but not from the files loaded below;
        // with DEV, the next loop looks for environment-DEV.properties.
        EnvironmentRuntime environmentRuntime = getRuntimeEnvironment(environment);
        for (Resource resource : resolver.getResources("classpath*:/environment-" + environmentRuntime.name() + ".properties")) {
          LOG.info("Adding Environment PropertySource " + resource);
          environment.getPropertySources().addAfter("systemEnvironment", new ResourcePropertySource(resource));
        }

        // Without the star, the resolver returns exactly one resource, so a missing
        // application.properties fails when read and ends in the RuntimeException below.
        for (Resource resource : resolver.getResources("classpath:/application.properties")) {
          LOG.info("Adding Application PropertySource " + resource);
          environment.getPropertySources().addAfter("systemEnvironment", new ResourcePropertySource(resource));
        }
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      // Added to any profiles that are already active, so the PRODUCTION-profiled configurations
      // are loaded.
      environment.addActiveProfile("PRODUCTION");
      rootAppContext.register(rootConfigClasses);
      return rootAppContext;
    } else {
      return null;
    }
  }

  /**
   * Registers the {@link RequestContextListener} in addition to the context loader listener.
   */
  @Override
  protected void registerContextLoaderListener(ServletContext servletContext) {
    super.registerContextLoaderListener(servletContext);
    // Binds each request to its thread via RequestContextHolder for code that runs outside the
    // DispatcherServlet, such as filters.
    servletContext.addListener(RequestContextListener.class);
  }

  /**
   * Add a {@link MultipartConfigElement} to support multipart requests.
   */
  @Override
  protected void customizeRegistration(ServletRegistration.Dynamic registration) {
    super.customizeRegistration(registration);
    // no size limits for multipart requests, parts above 1 MB are written to disk instead of being held in memory
    registration.setMultipartConfig(new MultipartConfigElement("", Long.MAX_VALUE, Long.MAX_VALUE, 1024 * 1024));
  }

  @Override
  public void onStartup(ServletContext servletContext) throws ServletException {
    super.onStartup(servletContext);
    // Runs after the superclass startup, so that environment is already set and filled with the
    // loaded properties.
    FenmeniaLogging.configureLogging(environment, servletContext);
  }

  public static EnvironmentRuntime getRuntimeEnvironment(Environment environment) {
    // A missing property gives LOC; a set value must match a constant name such as DEV, or
    // conversion fails.
    return environment.getProperty(ENVIRONMENT_RUNTIME, EnvironmentRuntime.class, EnvironmentRuntime.LOC);
  }

  public static EnvironmentNetwork getNetworkEnvironment(Environment environment) {
    return environment.getProperty(ENVIRONMENT_NETWORK, EnvironmentNetwork.class, EnvironmentNetwork.INTERNAL);
  }
}
