package com.alibaba.antx.util.i18n;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * A locale with the charset that output is written in. The default one starts as the JVM's locale
 * and charset; setDefault changes it for the whole program.
 */
public class LocaleInfo {

    /**
     * Short names accepted by setDefault besides lang_COUNTRY.
     */
    private static final Map ALIASES = new HashMap();

    /**
     * Charset of a locale named without one, e.g. "china" or "zh_CN".
     */
    private static final String DEFAULT_CHARSET = "UTF-8";

    private static LocaleInfo defaultLocaleInfo = new LocaleInfo(Locale.getDefault(), Charset.defaultCharset().name());

    static {
        ALIASES.put("us", Locale.US);
        ALIASES.put("china", Locale.CHINA);
    }

    private final Locale locale;

    private final String charset;

    private LocaleInfo(Locale locale, String charset) {
        this.locale = locale;
        this.charset = charset;
    }

    public static LocaleInfo getDefault() {
        return defaultLocaleInfo;
    }

    /**
     * Sets the default from a name "locale[:charset]": locale is "us", "china" or lang[_COUNTRY
     * [_variant]] (e.g. "zh_CN"), charset any name the JVM knows (e.g. "utf8", "GBK"), UTF-8 if
     * not given.
     * 
     * @throws UnsupportedLocaleException if the JVM has no such locale or charset
     */
    public static void setDefault(String name) throws UnsupportedLocaleException {
        defaultLocaleInfo = parse(name);
    }

    /**
     * Parses a name as setDefault takes it.
     */
    public static LocaleInfo parse(String name) throws UnsupportedLocaleException {
        if (name == null || name.trim().length() == 0) {
            throw new UnsupportedLocaleException("No locale given");
        }

        name = name.trim();

        String localeName = name;
        String charset = DEFAULT_CHARSET;
        int index = name.indexOf(':');

        if (index >= 0) {
            localeName = name.substring(0, index).trim();
            charset = name.substring(index + 1).trim();

            try {
                charset = Charset.forName(charset).name();
            } catch (RuntimeException e) {
                throw new UnsupportedLocaleException("Unsupported charset \"" + charset + "\" in locale " + name);
            }
        }

        Locale locale = (Locale) ALIASES.get(localeName.toLowerCase());

        if (locale == null) {
            String[] parts = localeName.split("_", 3);

            locale = new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");

            if (parts[0].length() == 0 || !Arrays.asList(Locale.getAvailableLocales()).contains(locale)) {
                throw new UnsupportedLocaleException("Unsupported locale: " + name);
            }
        }

        return new LocaleInfo(locale, charset);
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * The charset name, as OutputStreamWriter takes it.
     */
    public String getCharset() {
        return charset;
    }

    /**
     * The resource bundle of this locale, falling back to less specific ones down to the base
     * bundle (never to the JVM's default locale).
     */
    public ResourceBundle getBundle(String baseName) {
        return ResourceBundle.getBundle(baseName, locale, LocaleInfo.class.getClassLoader(),
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
    }

    public String toString() {
        return locale + ":" + charset;
    }
}
