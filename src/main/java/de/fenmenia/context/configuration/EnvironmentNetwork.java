/*
 * Network zone, read from environment.network by WebApp, which defaults it to INTERNAL.
 */
package de.fenmenia.context.configuration;

public enum EnvironmentNetwork {

  INTERNAL, EXTERNAL
}
