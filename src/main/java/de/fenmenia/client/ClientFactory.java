/*
 * Turns a service interface into a client proxy that sends each call through Spring's HTTP
 * invoker. The constructor builds one request executor that every proxy of this factory shares. It
 * computes the Authorization header once, adds it to every connection, and applies the configured
 * timeouts. buildServiceProxy then gives each interface its own invoker interceptor. Only for
 * METHOD_TIME does it put a timing interceptor in front of that invoker.
 */
package de.fenmenia.client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.aopalliance.intercept.MethodInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.remoting.httpinvoker.HttpInvokerClientInterceptor;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;

/**
 * Creates proxies of web service interfaces. A call of a proxy goes to {@code <url>/<simple name of the interface>}
 * through the Spring HTTP invoker, with the credentials as HTTP Basic authorization.
 */
public class ClientFactory {

  private static final Logger LOG = LoggerFactory.getLogger(ClientFactory.class);

  private final URL url;
  private final ClientFactoryConfig config;
  private final SimpleHttpInvokerRequestExecutor requestExecutor;

  ClientFactory(URL url, String username, String password, ClientFactoryConfig config) {
    this.url = url;
    this.config = config;
    // For example, username u and password p give "Basic " followed by the Base64 of the UTF-8
    // bytes of "u:p".
    String authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    requestExecutor = new SimpleHttpInvokerRequestExecutor() {
      @Override
      protected void prepareConnection(HttpURLConnection connection, int contentLength) throws IOException {
        // The superclass first sets up the invoker's own request method and headers, and only then
        // is the credential header added.
        super.prepareConnection(connection, contentLength);
        connection.setRequestProperty("Authorization", authorization);
      }
    };
    // Both values are milliseconds. The 0 that an unset builder leaves is passed on as is, and
    // HttpURLConnection treats 0 as no limit.
    requestExecutor.setConnectTimeout(config.getConnectionTimeout());
    requestExecutor.setReadTimeout(config.getSocketTimeout());
  }

  @SuppressWarnings("unchecked")
  public <T> T buildServiceProxy(Class<T> serviceInterface) {
    HttpInvokerClientInterceptor invoker = new HttpInvokerClientInterceptor();
    invoker.setServiceUrl(url + "/" + serviceInterface.getSimpleName());
    invoker.setHttpInvokerRequestExecutor(requestExecutor);

    ProxyFactory proxyFactory = new ProxyFactory(serviceInterface, invoker);
    if (config.getClientSideLogLevel() == ClientFactoryConfig.ClientSideLogLevel.METHOD_TIME) {
      // Index 0 puts the timing advice before the invoker. The invoker ends the chain without
      // calling proceed, so advice placed after it would never run.
      proxyFactory.addAdvice(0, (MethodInterceptor) invocation -> {
        long start = System.currentTimeMillis();
        try {
          return invocation.proceed();
        } finally {
          // Because this runs in finally, the duration is also logged when the remote call throws.
          LOG.info("{} took {} ms", invocation.getMethod().getName(), System.currentTimeMillis() - start);
        }
      });
    }
    return (T) proxyFactory.getProxy(serviceInterface.getClassLoader());
  }
}
