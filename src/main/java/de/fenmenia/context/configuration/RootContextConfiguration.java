/*
 * Configures the root application context under the integration test and production profiles. The
 * scan covers de.fenmenia but excludes classes annotated ServletService or ServletConfiguration,
 * which WebConfiguration's scan includes, so those live in the servlet context and everything else
 * lives here. Once the context is injected, init logs it followed by every bean definition name it
 * holds.
 */
package de.fenmenia.context.configuration;

import de.fenmenia.configuration.RootConfiguration;
import de.fenmenia.configuration.ServletConfiguration;
import de.fenmenia.context.ServletService;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Profile;

/**
 * Root application context configuration.
 *
 */
@RootConfiguration
@ComponentScan(
    basePackages = "de.fenmenia",
    excludeFilters = {@ComponentScan.Filter(type = FilterType.ANNOTATION, value = {ServletService.class, ServletConfiguration.class})})
@EnableAspectJAutoProxy
@Profile({"INTEGRATIONTEST", "INTEGRATIONTEST_TESTBENCH", "PRODUCTION"})
public class RootContextConfiguration {

  /**
   * Context startup Logger
   */
  private final Logger CONFIGLOG = LoggerFactory.getLogger("RootConfiguration");

  // fields
  @Resource
  private ApplicationContext context;

  /**
   * Initialization Logger
   */
  @SuppressWarnings("unused")
  @PostConstruct
  public void init() {

    String[] beanDefinitionNames = context.getBeanDefinitionNames();

    CONFIGLOG.info("starting the " + context);

    for (String beanDefinitionName : beanDefinitionNames) {
      CONFIGLOG.info(beanDefinitionName);
    }
  }

}
