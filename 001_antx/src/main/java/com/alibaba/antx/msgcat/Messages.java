/*
 * Formats localized messages. initialize loads the MESSAGE_CATALOG bundle for the default
 * LocaleInfo into a static field. Every public getString overload puts its arguments into the
 * private getString(key, Object[]), which fetches the pattern and formats it with MessageFormat.
 * initialize has to run before the first lookup, and the bundle is read only there.
 */
package com.alibaba.antx.msgcat;

import com.alibaba.antx.util.i18n.LocaleInfo;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 本工程专用的消息支持类。
 * <p>
 * 使用方式为Messages.getString(KEY, ___)，和JDK国际化支持一致。
 * </p>
 * <p>
 * 消息处理的整体过程。首先，按照默认Locale从Bundle中取得对应的消息。然后，用参数替换占位符进行格式化。
 * </p>
 */
public class Messages {

	// 本类的常量和变量
	// ----------------------------------------------------------------
	/**
	 * 资源包名称。
	 */
	private static final String BUNDLE_NAME = new StringBuffer().append(
			Messages.class.getPackage().getName()).append(
			".MESSAGE_CATALOG").toString();

	/**
	 * 消息参考。
	 */
	private static ResourceBundle bundle;

	// Public方法
	// ----------------------------------------------------------------
	/**
	 * 初始化。在读入配置信息后。
	 */
	public static void initialize() {
		// BUNDLE_NAME resolves to com.alibaba.antx.msgcat.MESSAGE_CATALOG, which is this class's
		// package plus the catalog class name.
		bundle = LocaleInfo.getDefault().getBundle(BUNDLE_NAME);
	}

	/**
	 * 简单取消息。
	 * 
	 * @param key
	 *            消息键值。
	 * @return 消息。
	 */
	public static String getString(String key) {
		// Passing null params returns the pattern verbatim, without MessageFormat, so placeholders
		// and quote characters are left as written.
		return getString(key, null);
	}

	/**
	 * 带一个占位符。
	 * 
	 * @param key
	 *            消息键值。
	 * @return 消息。
	 */
	public static String getString(String key, Object param1) {
		// A single null argument still makes a one-element array, so it goes through formatting,
		// where it is rendered as "null".
		return getString(key, new Object[] { param1 });
	}

	/**
	 * 同上。
	 */
	public static String getString(String key, Object param1, Object param2) {
		return getString(key, new Object[] { param1, param2 });
	}

	/**
	 * 同上。
	 */
	public static String getString(String key, Object param1, Object param2,
			Object param3) {
		return getString(key, new Object[] { param1, param2, param3 });
	}

	/**
	 * 同上。
	 */
	public static String getString(String key, Object param1, Object param2,
			Object param3, Object param4) {
		return getString(key, new Object[] { param1, param2, param3, param4 });
	}

	/**
	 * 同上。
	 */
	public static String getString(String key, Object param1, Object param2,
			Object param3, Object param4, Object param5) {
		return getString(key, new Object[] { param1, param2, param3, param4,
				param5 });
	}

	// Private方法
	// ----------------------------------------------------------------
	/**
	 * 取得资源包中对应键值的字符串，并进行替换。
	 */
	private static String getString(String key, Object[] params) {
		String message = null;

		try {
			// Until initialize has run, bundle is null and this call throws NullPointerException,
			// which is not caught here.
			message = bundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key does not fail: getString("FOO") returns "!FOO!", so an absent catalog
			// row shows up in the output.
			return new StringBuffer().append('!').append(key).append('!')
					.toString();
		}

		if ((params == null) || (params.length == 0)) {
			return message;
		} else {
			// MessageFormat ignores arguments beyond the pattern's placeholders, and a placeholder
			// with no argument stays as written, for example "{2}".
			return MessageFormat.format(message, params);
		}
	}
}
