package app.util;

import java.util.Locale;

/**
 * Country names for the country choosers, in the default locale's language.
 */
public class CountryNames {

	/**
	 * The display country of every available locale, in locale order. Language-only locales give
	 * "" and several locales share a country, so callers skip empty names and duplicates.
	 */
	public static final String[] NAMES = displayCountries();

	private static String[] displayCountries() {
		Locale[] locales = Locale.getAvailableLocales();
		String[] names = new String[locales.length];
		for (int i = 0; i < locales.length; i++) names[i] = locales[i].getDisplayCountry();
		return names;
	}
}
