package de.fenmenia.context.configuration;

import de.fenmenia.configuration.RootConfiguration;

import java.io.IOException;

import javax.annotation.Resource;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;

import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.ehcache.EhCacheCacheManager;
import org.springframework.cache.ehcache.EhCacheManagerFactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;
import org.springframework.core.io.ClassPathResource;

/**
 * configs for caching an Ehcache
 */
@EnableCaching
@Profile({"INTEGRATIONTEST", "INTEGRATIONTEST_TESTBENCH", "PRODUCTION"})
@RootConfiguration
public class CacheConfiguration {

  /**
   * cache manager for the ehcache
   * 
   * @param cacheManager
   */
  @Bean
  @Resource
  public CacheManager ehCacheManager(EhCacheCacheManager cacheManager) {
    // Exposes the native Ehcache manager held by the Spring wrapper, so both beans share one
    // instance.
    return cacheManager.getCacheManager();
  }

  /**
   * Spring cache manager. Allows use of @Cacheable etc
   * 
   * @throws CacheException
   * @throws IOException
   */
  @Bean
  public EhCacheCacheManager cacheManager() throws CacheException, IOException {
    // Ehcache Configuration (ehcache.xml on the classpath required)
    EhCacheManagerFactoryBean factoryBean = new EhCacheManagerFactoryBean();
    factoryBean.setConfigLocation(new ClassPathResource("ehcache.xml"));
    // The factory bean is created by hand, not by the container, so its init must be called
    // explicitly; without it getObject returns null.
    factoryBean.afterPropertiesSet();

    return new EhCacheCacheManager(factoryBean.getObject());
  }
}
