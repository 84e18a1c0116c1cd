/*
 * Runs a real round trip against an in-process HTTP server that hands requests to a Spring invoker
 * exporter. It checks the reply, the requested path and the Authorization header the proxy sent.
 * It also checks that a context missing the client URL setting fails to start, with an error that
 * names the setting.
 */
package de.fenmenia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.fenmenia.context.configuration.BaseWebserviceLocalizeClientConfiguration;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;

import com.sun.net.httpserver.HttpServer;

public class ClientFactoryTest {

  /**
   * Shared by exporter and proxy; its simple name becomes the last path segment.
   */
  public interface Greeter {
    String greet(String name);
  }

  @Test
  public void proxyCallsServiceWithCredentials() throws Exception {
    SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
    exporter.setServiceInterface(Greeter.class);
    exporter.setService((Greeter) name -> "hello " + name);
    // Prepares the exporter's internal service proxy, which handle needs before it can invoke the
    // service.
    exporter.afterPropertiesSet();

    // An array lets the handler lambda record values for the test thread: index 0 holds the path
    // and index 1 the Authorization header.
    String[] seen = new String[2];
    // Port 0 lets the system pick a free port, which is read back through getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    // The context "/" receives every path, so the recorded path is exactly where the proxy posted.
    server.createContext("/", exchange -> {
      seen[0] = exchange.getRequestURI().getPath();
      seen[1] = exchange.getRequestHeaders().getFirst("Authorization");
      exporter.handle(exchange);
    });
    server.start();
    try {
      // The base URL ends in /localize, so the expected path is /localize/Greeter. METHOD_TIME
      // also runs the timing advice on this call.
      ClientFactory factory = new HttpClientFactoryBuilder(new URL("http://localhost:" + server.getAddress().getPort() + "/localize"))
          .withCredentials("user", "secret")
          .withConfig(new ClientFactoryConfigBuilder().withConnectionTimeout(1000).withSocketTimeout(1000)
              .withClientSideLogging(ClientFactoryConfig.ClientSideLogLevel.METHOD_TIME).build())
          .build();

      assertEquals("hello world", factory.buildServiceProxy(Greeter.class).greet("world"));
      assertEquals("/localize/Greeter", seen[0]);
      assertEquals("Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8)), seen[1]);
    } finally {
      // A delay of 0 stops the server without waiting for open exchanges.
      server.stop(0);
    }
  }

  @Test
  public void startWithoutUrlFailsNamingTheSetting() {
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    // Username and password are supplied, but the URL setting is deliberately left out.
    context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("settings",
        java.util.Map.of("localizeWebservice.client.username", "user", "localizeWebservice.client.password", "secret")));
    context.register(BaseWebserviceLocalizeClientConfiguration.class);
    try {
      // fail is reached only if refresh succeeds despite the missing setting.
      context.refresh();
      fail("started without localizeWebservice.client.url");
    } catch (BeanCreationException e) {
      // Passing the message to assertTrue shows the actual text when the check fails.
      assertTrue(e.getMessage(), e.getMessage().contains("localizeWebservice.client.url"));
    }
  }
}
