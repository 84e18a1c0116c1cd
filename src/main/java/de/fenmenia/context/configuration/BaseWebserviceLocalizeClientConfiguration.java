/*
 * Connects to the localize webservice: one bean builds an HTTP client factory with credentials,
 * URL and timeouts taken from the environment, and the other turns that factory into a
 * LocalizeFindServer proxy. Spring passes the factory bean into the second method as a parameter,
 * so the factory is built first.
 */
package de.fenmenia.context.configuration;

import de.fenmenia.client.ClientFactory;
import de.fenmenia.client.ClientFactoryConfig;
import de.fenmenia.client.ClientFactoryConfigBuilder;
import de.fenmenia.client.HttpClientFactoryBuilder;
import de.fenmenia.context.i18n.LocalizeFindServer;

import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Resource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * 
 * BaseLocalizeService Client Configuration
 * 
 */
@Configuration
public class BaseWebserviceLocalizeClientConfiguration {

  /**
   * 8 * 60 * 1000 = 480000 milliseconds, that is eight minutes, both for connecting and for
   * waiting on socket data.
   */
  private static int CONNECTION_TIMEOUT = 8 * 60 * 1000;
  private static int SOCKET_TIMEOUT = 8 * 60 * 1000;

  @Bean
  @Resource
  public ClientFactory localizeWebserviceClientFactory(Environment env) throws MalformedURLException, IllegalStateException {
    // getRequiredProperty throws IllegalStateException when a key is missing, and a malformed URL
    // throws MalformedURLException, so either failure stops bean creation.
    String username = env.getRequiredProperty("localizeWebservice.client.username");
    String password = env.getRequiredProperty("localizeWebservice.client.password");
    URL url = new URL(env.getRequiredProperty("localizeWebservice.client.url"));

    return new HttpClientFactoryBuilder(url).withCredentials(username, password)
        .withConfig(new ClientFactoryConfigBuilder().withConnectionTimeout(CONNECTION_TIMEOUT).withSocketTimeout(SOCKET_TIMEOUT)
            .withClientSideLogging(ClientFactoryConfig.ClientSideLogLevel.METHOD_TIME).build())
        .build();
  }

  @Bean
  @Resource
  public LocalizeFindServer LocalizeFindService(ClientFactory localizeWebserviceClientFactory, Environment env) {
    return localizeWebserviceClientFactory.buildServiceProxy(LocalizeFindServer.class);
  }

}
