// Stand-in for the i18n library, which no registry serves: only what this project calls.
package com._1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

/**
 * Creates instances of Localizable interfaces.
 */
public final class LocalizableFactory
{
	private LocalizableFactory()
	{
	}

	/**
	 * Returns an instance of the messages interface whose every method returns its
	 * {@link DefaultString} pattern formatted with the call's arguments.
	 */
	public static <T> T create(Class<T> type)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
			(proxy, method, args) -> MessageFormat.format(method.getAnnotation(DefaultString.class).value(), args)));
	}
}
