/*
 * Read-only JMX attributes: by the standard MBean naming rule, ApplicationInfo implementing this
 * interface exposes each getter as an attribute.
 */
package de.fenmenia.context.configuration;

public interface ApplicationInfoMBean {

  String getApplicationVersion();

  String getApplicationName();

  int getApplicationId();

  int getApplicationBuildNumber();

  String getApplicationBuildDate();

  String getFrameworkVersion();

  String getRuntimeEnvironment();

}
