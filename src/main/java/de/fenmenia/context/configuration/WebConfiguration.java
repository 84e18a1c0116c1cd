package de.fenmenia.context.configuration;

import de.fenmenia.configuration.ServletConfiguration;
import de.fenmenia.context.ServletService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Profile;
import org.springframework.web.accept.ContentNegotiationManager;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;
import org.springframework.web.servlet.view.ContentNegotiatingViewResolver;
import org.springframework.web.servlet.view.InternalResourceViewResolver;
import org.springframework.web.servlet.view.JstlView;

/**
 * Servlet application context configuration.
 *
 */
@EnableWebMvc
@ComponentScan(basePackages = "de.fenmenia", useDefaultFilters = false,
    includeFilters = {@ComponentScan.Filter(type = FilterType.ANNOTATION, value = {ServletService.class, ServletConfiguration.class})})
@EnableAspectJAutoProxy
@Profile("PRODUCTION")
@ServletConfiguration
public class WebConfiguration extends WebMvcConfigurerAdapter {

  /**
   * Context startup Logger
   * 
   */
  private final Logger LOG = LoggerFactory.getLogger("ServletConfiguration");

  // fields
  @Resource
  private ApplicationContext context;

  /**
   * Initialization Logger
   * 
   */
  @SuppressWarnings("unused")
  @PostConstruct
  public void init() {

    // useDefaultFilters = false limits this scan to ServletService and ServletConfiguration
    // classes, the exact complement of the root scan. This method logs every bean name of the
    // servlet context at startup.
    String[] beanDefinitionNames = context.getBeanDefinitionNames();

    LOG.info("starting the " + context);

    for (String beanDefinitionName : beanDefinitionNames) {
      LOG.info(beanDefinitionName);
    }

  }

  /**
   * Resource handling. Maps json files and png images to their resource locations.
   * 
   * @param registry
   *          - ResourceHandlerRegistry for mapping resources
   * 
   */
  @Override
  public void addResourceHandlers(ResourceHandlerRegistry registry) {

    /* Serve json files from the web root */
    registry.addResourceHandler("/*.json").addResourceLocations("/");

    // The single-level pattern matches /images/a.png but not /images/sub/a.png. Files come from
    // META-INF/resources/images in any classpath entry.
    registry.addResourceHandler("/images/*.png").addResourceLocations("classpath:/META-INF/resources/images/");
  }

  /**
   * 
   * Creates and sets a ViewResolver to render json/html pages based on request.
   * 
   * @param manager
   *          - content negotiation manager for resolving http requests
   * @return - new bean of type ContentNegotiatingViewResolver
   * 
   */
  @Bean
  public ViewResolver contentNegotiatingViewResolver(ContentNegotiationManager manager) {
    List<ViewResolver> resolvers = new ArrayList<ViewResolver>();

    /* Set the view resolver */
    InternalResourceViewResolver internalViewResolver = new InternalResourceViewResolver();
    // With the suffix below, view name "home" resolves to /WEB-INF/pages/home.jsp, which clients
    // cannot request directly.
    internalViewResolver.setPrefix("/WEB-INF/pages/");
    internalViewResolver.setSuffix(".jsp");
    // JstlView exposes locale and message source to JSTL tags in the pages.
    internalViewResolver.setViewClass(JstlView.class);

    resolvers.add(internalViewResolver);

    /* Configure the view resolver */
    ContentNegotiatingViewResolver resolver = new ContentNegotiatingViewResolver();
    // Negotiation chooses only among views returned by this one delegate.
    resolver.setViewResolvers(resolvers);

    // Using the manager from @EnableWebMvc keeps view selection consistent with request mapping's
    // media type resolution.
    resolver.setContentNegotiationManager(manager);

    return resolver;
  }
}
