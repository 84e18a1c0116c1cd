/*
 * Found by the servlet container at startup, it registers Spring Security's filter chain for all
 * requests; the hook after the chain adds nothing.
 */
package de.fenmenia.context.configuration;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.web.context.AbstractSecurityWebApplicationInitializer;

/**
 * Used to define/configure spring security
 */
public class SecurityWebApp extends AbstractSecurityWebApplicationInitializer {

  private final Logger LOG = LoggerFactory.getLogger(getClass());

  @Override
  protected void afterSpringSecurityFilterChain(ServletContext servletContext) {
  }
}
