/*
 * Runtime stage, read from environment.runtime by WebApp, which defaults it to LOC and loads
 * environment-<name>.properties for it.
 */
package de.fenmenia.context.configuration;

public enum EnvironmentRuntime {

  LOC, DEV, PRO
}
