package nl.ixvodex.util.text;

import java.text.ParseException;

/**
 * Translates a piece of text, e.g. the text of a tag, into its replacement.
 */
@FunctionalInterface
public interface Translator {

	String translate(String text) throws ParseException;
}
