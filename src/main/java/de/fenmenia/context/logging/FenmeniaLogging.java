/*
 * Rebuilds the Logback setup from the servlet context and the Spring environment. It clears the
 * current logger context, stores two properties that logback.xml can use, and then loads that file
 * from the classpath root.
 */
package de.fenmenia.context.logging;

import de.fenmenia.context.configuration.WebApp;

import javax.servlet.ServletContext;

import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

/**
 * Configures Logback from logback.xml, with the properties application and environment set for the configuration.
 */
public final class FenmeniaLogging {

  private FenmeniaLogging() {
  }

  public static void configureLogging(Environment environment, ServletContext servletContext) {
    LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
    // reset drops the existing appenders and properties, so the properties have to be put after
    // it.
    loggerContext.reset();
    // The context path /webbase gives webbase, and the root context path, which is empty, gives an
    // empty string.
    loggerContext.putProperty("application", servletContext.getContextPath().replaceFirst("^/", ""));
    loggerContext.putProperty("environment", WebApp.getRuntimeEnvironment(environment).name());

    JoranConfigurator configurator = new JoranConfigurator();
    configurator.setContext(loggerContext);
    try {
      configurator.doConfigure(FenmeniaLogging.class.getResource("/logback.xml"));
    } catch (JoranException e) {
      // The checked Joran failure is wrapped in an unchecked exception, keeping the cause.
      throw new IllegalStateException("could not configure logging", e);
    }
  }
}
