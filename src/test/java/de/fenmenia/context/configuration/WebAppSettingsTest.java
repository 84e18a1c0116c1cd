/*
 * Builds the root context through WebApp with chosen system properties and reads values back from
 * its environment. It checks the order of precedence among the settings files, the runtime and
 * network environments, the active profiles, and the dispatcher mapping derived from
 * webservice.rest.prefix.
 */
package de.fenmenia.context.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.springframework.core.env.Environment;

/**
 * The settings files and the dispatcher mapping, as WebApp prepares them for the root context.
 */
public class WebAppSettingsTest {

  /**
   * System properties belong to the whole JVM, so each one set here is removed after every test to
   * keep it out of later tests.
   */
  @After
  public void clearSystemProperties() {
    System.clearProperty(WebApp.ENVIRONMENT_RUNTIME);
    System.clearProperty("scheduler.numFixedThreads");
    System.clearProperty("webservice.rest.prefix");
  }

  @Test
  public void laterSettingsFilesWinAndSystemPropertiesWinOverAll() {
    System.setProperty(WebApp.ENVIRONMENT_RUNTIME, "DEV");
    System.setProperty("scheduler.numFixedThreads", "3");
    Environment env = new WebApp().createRootApplicationContext().getEnvironment();

    assertEquals(EnvironmentRuntime.DEV, WebApp.getRuntimeEnvironment(env));
    assertEquals(EnvironmentNetwork.INTERNAL, WebApp.getNetworkEnvironment(env));
    // environment-DEV.properties over spring/default-webbase.properties
    assertEquals("7", env.getProperty("scheduler.numMaxThreads"));
    // application.properties over environment-DEV.properties
    assertEquals("webbase", env.getProperty("application.name"));
    // Set only as a system property above, this value comes through unchanged.
    assertEquals("3", env.getProperty("scheduler.numFixedThreads"));
    // The active profile stays PRODUCTION even with runtime DEV.
    assertArrayEquals(new String[] {"PRODUCTION"}, env.getActiveProfiles());
  }

  @Test
  public void runtimeEnvironmentDefaultsToLocal() {
    Environment env = new WebApp().createRootApplicationContext().getEnvironment();
    assertEquals(EnvironmentRuntime.LOC, WebApp.getRuntimeEnvironment(env));
    // Without the DEV file, numMaxThreads is 10 instead of 7.
    assertEquals("10", env.getProperty("scheduler.numMaxThreads"));
  }

  @Test
  public void prefixBecomesServletMapping() {
    assertArrayEquals(new String[] {"/"}, mappingFor(null));
    assertArrayEquals(new String[] {"/rest/*"}, mappingFor("/rest"));
    assertArrayEquals(new String[] {"/rest/*"}, mappingFor("/rest/*"));
  }

  private static String[] mappingFor(String prefix) {
    if (prefix != null) {
      // Skipped for null because System.setProperty rejects a null value.
      System.setProperty("webservice.rest.prefix", prefix);
    }
    WebApp webApp = new WebApp();
    // The root context is created first so the prefix set above is part of its environment when
    // the mapping is requested.
    webApp.createRootApplicationContext();
    return webApp.getServletMappings();
  }
}
