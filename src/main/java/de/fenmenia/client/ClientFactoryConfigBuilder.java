/*
 * Collects the two timeouts and the log level through chained setters, then copies them into a new
 * config on each build call. Anything left unset stays 0 or null, and a null level turns off call
 * timing.
 */
package de.fenmenia.client;

/**
 * Builds a {@link ClientFactoryConfig}.
 */
public class ClientFactoryConfigBuilder {

  private int connectionTimeout;
  private int socketTimeout;
  private ClientFactoryConfig.ClientSideLogLevel clientSideLogLevel;

  public ClientFactoryConfigBuilder withConnectionTimeout(int connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
    return this;
  }

  public ClientFactoryConfigBuilder withSocketTimeout(int socketTimeout) {
    this.socketTimeout = socketTimeout;
    return this;
  }

  public ClientFactoryConfigBuilder withClientSideLogging(ClientFactoryConfig.ClientSideLogLevel clientSideLogLevel) {
    this.clientSideLogLevel = clientSideLogLevel;
    return this;
  }

  public ClientFactoryConfig build() {
    return new ClientFactoryConfig(connectionTimeout, socketTimeout, clientSideLogLevel);
  }
}
