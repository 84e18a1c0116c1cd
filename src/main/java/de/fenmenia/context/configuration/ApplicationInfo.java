/*
 * Publishes build and runtime metadata as a JMX bean, active only under the PRODUCTION profile.
 * Once its context is injected, registerMBean names the bean after the servlet context path, drops
 * any bean already registered under that name and registers this instance with the platform MBean
 * server. Each getter reads its property from the context environment anew on every call, falling
 * back to "not found" or -1, so the values reflect the environment at read time. A registration
 * failure is logged and rethrown as a BeanCreationException, which stops the context from
 * starting.
 */
package de.fenmenia.context.configuration;

import de.fenmenia.configuration.ServletConfiguration;

import java.lang.management.ManagementFactory;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.Profile;
import org.springframework.web.context.WebApplicationContext;

/**
 * Exposes application information as a JMX managed bean.
 */
@Profile("PRODUCTION")
@ServletConfiguration
public class ApplicationInfo implements ApplicationInfoMBean {

  private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationInfo.class);

  @Resource
  private WebApplicationContext context;

  /**
   * Create a managed bean for JMX.
   */
  @PostConstruct
  private void registerMBean() {
    // Strips one leading slash from the context path, so "/shop" yields the object name
    // "de.fenmenia.webbase:application=shop".
    String application = context.getServletContext().getContextPath().replaceFirst("^/", "");
    try {
      ObjectName oname = new ObjectName("de.fenmenia.webbase:application=" + application);
      MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

      // unregister old instance to prevent multiple registrations
      if (mbs.isRegistered(oname)) {
        // Without this, a second registration under the same name in the same JVM, for instance
        // after a redeploy, would fail with InstanceAlreadyExistsException.
        mbs.unregisterMBean(oname);
      }

      mbs.registerMBean(this, oname);
      LOGGER.info("registered jmx bean with oname {}", oname.toString());
    } catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException | MalformedObjectNameException
        | InstanceNotFoundException e) {
      LOGGER.warn("Failed to complete JMX registration: {}", e.getMessage());

      // Turning the checked JMX exceptions into a BeanCreationException makes the failure abort
      // context startup instead of leaving an unregistered bean behind.
      throw new BeanCreationException("could not initialize SpringUIManagement", e);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see de.fenmenia.context.configuration.ApplicationInfoMBean#getApplicationVersion()
   */
  @Override
  public String getApplicationVersion() {
    return context.getEnvironment().getProperty("version", "not found");
  }

  /*
   * (non-Javadoc)
   *
   * @see de.fenmenia.context.configuration.ApplicationInfoMBean#getApplicationId()
   */
  @Override
  public int getApplicationId() {
    // A missing property gives -1, and a value that is not an integer makes Integer.parseInt throw
    // NumberFormatException to the JMX caller.
    return Integer.parseInt(context.getEnvironment().getProperty("security.application.id", "-1"));
  }

  /*
   * (non-Javadoc)
   *
   * @see de.fenmenia.context.configuration.ApplicationInfoMBean#getApplicationName()
   */
  @Override
  public String getApplicationName() {
    return context.getEnvironment().getProperty("application.name", "not found");
  }

  /*
   * (non-Javadoc)
   *
   * @see de.fenmenia.context.configuration.ApplicationInfoMBean#getApplicationBuildNumber()
   */
  @Override
  public int getApplicationBuildNumber() {
    return Integer.parseInt(context.getEnvironment().getProperty("build.number", "-1"));
  }

  /*
   * (non-Javadoc)
   *
   * @see de.fenmenia.context.configuration.ApplicationInfoMBean#getApplicationBuildDate()
   */
  @Override
  public String getApplicationBuildDate() {
    return context.getEnvironment().getProperty("build.date", "not found");
  }

  /*
   * (non-Javadoc)
   *
   * @see de.fenmenia.context.configuration.ApplicationInfoMBean#getRuntimeEnvironment()
   */
  @Override
  public String getRuntimeEnvironment() {
    // Reports the name of the runtime enum, which is LOC when environment.runtime is unset.
    return WebApp.getRuntimeEnvironment(context.getEnvironment()).name();
  }

  /*
   * (non-Javadoc)
   *
   * @see de.fenmenia.context.configuration.ApplicationInfoMBean#getFrameworkVersion()
   */
  @Override
  public String getFrameworkVersion() {
    return context.getEnvironment().getProperty("framework.version", "not found");
  }
}
