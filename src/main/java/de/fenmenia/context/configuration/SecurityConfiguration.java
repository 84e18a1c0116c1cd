package de.fenmenia.context.configuration;

import de.fenmenia.configuration.RootConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Defines the springSecurityFilterChain used by {@link SecurityWebApp}. It sets no access rule: every request passes.
 */
@EnableWebSecurity
@RootConfiguration
public class SecurityConfiguration {

  @Bean
  public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
    // CSRF protection is off, so POSTs without a CSRF token, such as the multipart uploads, are
    // not rejected with 403.
    return http.csrf().disable().build();
  }
}
