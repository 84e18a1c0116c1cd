/*
 * Turns on @Scheduled and @Async processing under the PRODUCTION profile and supplies both
 * executors. @Async methods run on a thread pool sized from the scheduler.* properties, while
 * @Scheduled methods run on a single scheduler thread obtained through taskExecutor(). Both
 * executors are beans with a shutdown destroy method, so their threads are stopped when the
 * context closes.
 */
package de.fenmenia.context.configuration;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.annotation.Resource;

import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
@Profile("PRODUCTION")
/*
 * Aktiviert das implizite Setupping für Spring Scheduling, scannt nach Methoden mit den Annotatios @Scheduled oder @Async
 */
@EnableScheduling
@EnableAsync
public class SchedulingConfiguration implements SchedulingConfigurer, AsyncConfigurer {

  @Resource
  private ApplicationContext applicationContext;

  @Resource
  private Environment environment;

  /**
   * konfiguriert einen TaskExecutor
   */
  @Bean(destroyMethod = "shutdown")
  @Override
  public Executor getAsyncExecutor() {
    // Both properties must be set: a missing one yields null, which fails when it is unboxed into
    // int.
    int numFixed = environment.getProperty("scheduler.numFixedThreads", Integer.class);
    int numMax = environment.getProperty("scheduler.numMaxThreads", Integer.class);

    ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
    executor.setCorePoolSize(numFixed);
    executor.setMaxPoolSize(numMax);
    // Threads beyond the core size start only once these 1000 queue slots are full: with 2 core
    // and 5 max threads, tasks 3 to 1002 wait in the queue and task 1003 starts a third thread;
    // once the queue is full and all max threads are busy, further tasks are rejected.
    executor.setQueueCapacity(1000);
    executor.setThreadNamePrefix("MyExecutor-");
    executor.initialize();
    return executor;
  }

  @Override
  public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
    // Returning null keeps Spring's default handling of exceptions thrown from void @Async
    // methods.
    return null;
  }

  /**
   * benutzt den taskExecutor aus taskExecutor()
   */
  @Override
  public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
    // Inside a @Configuration class this call is routed to the container, so the registrar gets
    // the same singleton bean that the context shuts down.
    taskRegistrar.setScheduler(taskExecutor());
  }

  /**
   * konfiguriert einen einzeln ausführenden Executor für die @Scheduled methoden
   */
  @Bean(destroyMethod = "shutdown")
  public Executor taskExecutor() {
    // A single thread means scheduled methods never overlap, and a long-running one delays the
    // others that fall due in the meantime.
    return Executors.newSingleThreadScheduledExecutor();
  }

}
