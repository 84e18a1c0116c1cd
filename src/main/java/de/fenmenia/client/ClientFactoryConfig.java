package de.fenmenia.client;

/**
 * Connection settings of a {@link ClientFactory}, built by {@link ClientFactoryConfigBuilder}.
 */
public class ClientFactoryConfig {

  /**
   * METHOD_TIME is the only level. A null level, which is the builder's default, turns client-side
   * logging off.
   */
  public enum ClientSideLogLevel {
    /** logs the name and the duration of every call */
    METHOD_TIME
  }

  private final int connectionTimeout;
  private final int socketTimeout;
  private final ClientSideLogLevel clientSideLogLevel;

  /**
   * Timeouts are in milliseconds, as HttpURLConnection takes them, and 0 means no timeout.
   */
  ClientFactoryConfig(int connectionTimeout, int socketTimeout, ClientSideLogLevel clientSideLogLevel) {
    this.connectionTimeout = connectionTimeout;
    this.socketTimeout = socketTimeout;
    this.clientSideLogLevel = clientSideLogLevel;
  }

  public int getConnectionTimeout() {
    return connectionTimeout;
  }

  public int getSocketTimeout() {
    return socketTimeout;
  }

  public ClientSideLogLevel getClientSideLogLevel() {
    return clientSideLogLevel;
  }
}
