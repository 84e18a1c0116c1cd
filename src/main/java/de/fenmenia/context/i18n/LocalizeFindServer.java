package de.fenmenia.context.i18n;

/**
 * Client side interface of the localize web service.
 */
public interface LocalizeFindServer {

}
