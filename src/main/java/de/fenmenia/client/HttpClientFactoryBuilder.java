/*
 * Gathers the base URL, the credentials and a config for a ClientFactory. Each with-method returns
 * the builder so calls can be chained.
 */
package de.fenmenia.client;

import java.net.URL;

/**
 * Builds a {@link ClientFactory} for the web service at the given URL.
 */
public class HttpClientFactoryBuilder {

  private final URL url;
  private String username;
  private String password;
  /**
   * Without withConfig, the factory gets zero timeouts and no call timing.
   */
  private ClientFactoryConfig config = new ClientFactoryConfigBuilder().build();

  public HttpClientFactoryBuilder(URL url) {
    this.url = url;
  }

  public HttpClientFactoryBuilder withCredentials(String username, String password) {
    this.username = username;
    this.password = password;
    return this;
  }

  public HttpClientFactoryBuilder withConfig(ClientFactoryConfig config) {
    this.config = config;
    return this;
  }

  public ClientFactory build() {
    return new ClientFactory(url, username, password, config);
  }
}
