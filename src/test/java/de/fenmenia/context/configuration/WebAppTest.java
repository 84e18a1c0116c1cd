/*
 * Boots the whole application once for the class in an embedded Jetty server, where
 * SpringServletContainerInitializer starts WebApp and SecurityWebApp as a servlet container would.
 * start writes a temporary web root, starts the server on a free port and keeps the base URL and
 * both application contexts in static fields that every test reads. The tests then check the
 * outcome through HTTP requests, bean lookups, JMX attributes and Logback properties. Jobs is
 * expected in the root context and Upload only in the servlet context, and several tests depend on
 * that split.
 */
package de.fenmenia.context.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.fenmenia.context.ServletService;
import de.fenmenia.context.i18n.LocalizeFindServer;
import de.fenmenia.context.logging.FenmeniaLogging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletContext;
import javax.servlet.http.Part;

import org.eclipse.jetty.server.MultiPartFormInputStream;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.FrameworkServlet;
import org.springframework.web.SpringServletContainerInitializer;

import ch.qos.logback.classic.LoggerContext;

/**
 * Starts the application in an embedded container, as a servlet container does, at the context path /webbase.
 */
public class WebAppTest {

  /** a root bean using caching, scheduling and async execution */
  @Service
  public static class Jobs {

    /**
     * Requires an Ehcache CacheManager bean in the root context.
     */
    @Resource
    private net.sf.ehcache.CacheManager ehCacheManager;

    /**
     * Counts real executions only. A cache hit leaves it unchanged, so equal return values prove
     * that the cache answered.
     */
    private int calls;
    /**
     * Opened by the first tick, and awaited for at most 5 seconds.
     */
    private final CountDownLatch scheduled = new CountDownLatch(1);
    /**
     * Volatile because it is written on the scheduler thread and read on the test thread.
     */
    private volatile String scheduledThread;

    @PostConstruct
    public void addCache() {
      // Creates the jobs cache before the first count call needs it, and leaves an existing cache
      // of that name in place.
      ehCacheManager.addCacheIfAbsent("jobs");
    }

    /**
     * The argument is the cache key: the first count("a") returns 1 and stores it, and a second
     * count("a") returns that stored 1.
     */
    @Cacheable("jobs")
    public int count(String key) {
      return ++calls;
    }

    @Async
    public CompletableFuture<String> asyncThread() {
      return CompletableFuture.completedFuture(Thread.currentThread().getName());
    }

    @Scheduled(fixedDelay = 100)
    public void tick() {
      scheduledThread = Thread.currentThread().getName();
      scheduled.countDown();
    }

    public String awaitScheduledThread() throws InterruptedException {
      assertTrue(scheduled.await(5, TimeUnit.SECONDS));
      return scheduledThread;
    }
  }

  /** a web layer bean */
  @ServletService
  @Controller
  public static class Upload {

    @PostMapping("/upload")
    @ResponseBody
    public String upload(@RequestParam("file") MultipartFile file) throws IOException {
      // For example, a part named a.txt with content "content" gives "a.txt:content".
      return file.getOriginalFilename() + ":" + new String(file.getBytes(), StandardCharsets.UTF_8);
    }

    @PostMapping("/upload/ondisk")
    @ResponseBody
    public String onDisk(@RequestPart("file") Part part) {
      // Casts to Jetty's own part type; getFile is non-null only once Jetty has written the part
      // to a temporary file.
      return String.valueOf(((MultiPartFormInputStream.MultiPart) part).getFile() != null);
    }

    @GetMapping("/page")
    public String page() {
      // Returns a view name; the test expects it to end at the WEB-INF/pages/hello.jsp file that
      // start writes.
      return "hello";
    }
  }

  /**
   * The fields below are set once in start and then only read by the tests.
   */
  private static Server server;
  private static String base;
  private static WebApplicationContext root;
  private static WebApplicationContext servlet;
  private static ServletContext servletContext;

  @BeforeClass
  public static void start() throws Exception {
    // The temporary web root holds a static JSON file and the JSP behind the page view.
    Path webRoot = Files.createTempDirectory("webroot");
    Files.writeString(webRoot.resolve("data.json"), "{\"a\":1}");
    Files.createDirectories(webRoot.resolve("WEB-INF/pages"));
    Files.writeString(webRoot.resolve("WEB-INF/pages/hello.jsp"), "hello page");

    // Port 0 picks a free port, which server.getURI reports later.
    server = new Server(0);
    ServletContextHandler context = new ServletContextHandler(server, "/webbase");
    context.setResourceBase(webRoot.toString());
    // Hands WebApp and SecurityWebApp to the initializer directly, in place of the class scan a
    // container would do, so both start as application initializers.
    context.addServletContainerInitializer(new SpringServletContainerInitializer(), WebApp.class, SecurityWebApp.class);
    // stands in for the container's JSP servlet: hands out the page unrendered
    context.addServlet(DefaultServlet.class, "*.jsp");
    server.start();
    // Removing the trailing slash lets paths such as "/page" be appended directly.
    base = server.getURI().toString().replaceAll("/$", ""); // ends in /webbase

    servletContext = context.getServletContext();
    root = WebApplicationContextUtils.getWebApplicationContext(servletContext);
    // The dispatcher servlet publishes its context in the servlet context under this prefix plus
    // its servlet name.
    servlet = (WebApplicationContext) servletContext.getAttribute(FrameworkServlet.SERVLET_CONTEXT_PREFIX + "dispatcher");
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  @Test
  public void startsRootAndServletContext() {
    assertTrue(root.containsBean("cacheConfiguration"));
    assertTrue(root.containsBean("LocalizeFindService"));
    assertTrue(root.getBean("LocalizeFindService") instanceof LocalizeFindServer);
    assertFalse(root.containsBean("webConfiguration"));
    assertFalse(root.containsBean("applicationInfo"));
    // containsLocalBean ignores the parent root context, so these beans must be defined in the
    // servlet context itself.
    assertTrue(servlet.containsLocalBean("webConfiguration"));
    assertTrue(servlet.containsLocalBean("applicationInfo"));
    assertArrayEquals(new String[] {"PRODUCTION"}, root.getEnvironment().getActiveProfiles());
    assertArrayEquals(new String[] {"PRODUCTION"}, servlet.getEnvironment().getActiveProfiles());
    // The mapping is "/" because webservice.rest.prefix is not set here.
    assertEquals("[/]", servlet.getServletContext().getServletRegistration("dispatcher").getMappings().toString());
  }

  @Test
  public void webLayerBeanLivesInServletContextOnly() throws IOException {
    assertFalse(root.containsBean(Upload.class.getName()));
    // getBeanNamesForType does not look into the parent context, so this counts only the servlet
    // context's own Upload beans.
    assertEquals(1, servlet.getBeanNamesForType(Upload.class).length);
    assertEquals("hello page", get("/page"));
  }

  @Test
  public void multipartPostPassesSecurityAndReachesController() throws IOException {
    // The request carries no credentials and no CSRF token; the 200 that postFile checks shows the
    // security filter lets it through.
    assertEquals("a.txt:content", postFile("/upload", "content"));
  }

  @Test
  public void largeUploadIsWrittenToDiskNotHeldInMemory() throws IOException {
    // 2 * 1024 * 1024 = 2,097,152 bytes; the controller answers "true" only when the part was
    // stored in a file.
    assertEquals("true", postFile("/upload/ondisk", "x".repeat(2 * 1024 * 1024)));
  }

  @Test
  public void servesJsonFromWebRootAndPngFromClasspath() throws IOException {
    assertEquals("{\"a\":1}", get("/data.json"));
    // dot.png is not in the temporary web root; the test expects it served as image/png, and a
    // missing image to give 404.
    HttpURLConnection png = (HttpURLConnection) new URL(base + "/images/dot.png").openConnection();
    assertEquals(200, png.getResponseCode());
    assertEquals("image/png", png.getContentType());
    assertEquals(404, ((HttpURLConnection) new URL(base + "/images/missing.png").openConnection()).getResponseCode());
  }

  @Test
  public void registersApplicationInfoInJmx() throws Exception {
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    ObjectName name = new ObjectName("de.fenmenia.webbase:application=webbase");
    Environment env = servlet.getEnvironment();
    assertEquals(env.getProperty("application.name"), mbs.getAttribute(name, "ApplicationName"));
    assertEquals(env.getProperty("version"), mbs.getAttribute(name, "ApplicationVersion"));
    // The environment holds the build number as text and the MBean returns a number, hence
    // parseInt so equal types are compared.
    assertEquals(Integer.parseInt(env.getProperty("build.number")), mbs.getAttribute(name, "ApplicationBuildNumber"));
    assertEquals(env.getProperty("build.date"), mbs.getAttribute(name, "ApplicationBuildDate"));
    assertEquals(env.getProperty("framework.version"), mbs.getAttribute(name, "FrameworkVersion"));
    assertEquals("LOC", mbs.getAttribute(name, "RuntimeEnvironment"));
    assertEquals(-1, mbs.getAttribute(name, "ApplicationId"));
  }

  @Test
  public void startsAtTheRootContextPath() throws Exception {
    // A handler without a server serves only to supply a ServletContext at path "/", whose context
    // path is the empty string.
    ServletContext rootPath = new ServletContextHandler(null, "/").getServletContext();
    AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
    context.setServletContext(rootPath);
    // Activated by hand because this bare context gets no profile from WebApp.
    context.getEnvironment().addActiveProfile("PRODUCTION");
    context.register(ApplicationInfo.class);
    context.refresh();
    // At the root path the application key of the object name is empty.
    assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("de.fenmenia.webbase:application=")));
    context.close();

    LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
    FenmeniaLogging.configureLogging(root.getEnvironment(), rootPath);
    assertEquals("", loggerContext.getProperty("application"));
    // Restores the setup for /webbase, because other tests in this class read the logging
    // properties and JUnit fixes no test order.
    FenmeniaLogging.configureLogging(root.getEnvironment(), servletContext);
  }

  @Test
  public void cachesInEhcache() {
    Jobs jobs = root.getBean(Jobs.class);
    assertEquals(jobs.count("a"), jobs.count("a"));
    assertEquals(1, root.getBean(net.sf.ehcache.CacheManager.class).getCache("jobs").getSize());
  }

  @Test
  public void runsScheduledAndAsyncMethodsOnTheirExecutors() throws Exception {
    Jobs jobs = root.getBean(Jobs.class);
    // The async method runs on a thread whose name starts with MyExecutor-, not on the caller's
    // thread.
    assertTrue(jobs.asyncThread().get().startsWith("MyExecutor-"));
    String scheduledThread = jobs.awaitScheduledThread();
    // pool-N-thread-M is the naming of Executors' default thread factory, so the tick ran on a
    // separate pool from the async executor.
    assertTrue(scheduledThread, scheduledThread.matches("pool-\\d+-thread-1"));
  }

  @Test
  public void configuresLoggingWithApplicationAndEnvironment() {
    LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
    assertEquals("webbase", loggerContext.getProperty("application"));
    // LOC is the default runtime, because no runtime property is set in this class.
    assertEquals("LOC", loggerContext.getProperty("environment"));
  }

  private static String postFile(String path, String content) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
    connection.setDoOutput(true);
    // The body uses a fixed boundary, XYZ, and is written by hand below.
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XYZ");
    try (OutputStream out = connection.getOutputStream()) {
      // The body holds a single part named file with filename a.txt, CRLF line endings, and a
      // closing --XYZ-- after it.
      out.write(("--XYZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n\r\n" + content + "\r\n--XYZ--\r\n")
          .getBytes(StandardCharsets.UTF_8));
    }
    // Any status other than 200 fails here, before the body is read.
    assertEquals(200, connection.getResponseCode());
    try (InputStream in = connection.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private static String get(String path) throws IOException {
    // openStream throws an IOException on an error status such as 404 instead of returning a body.
    try (InputStream in = new URL(base + path).openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
