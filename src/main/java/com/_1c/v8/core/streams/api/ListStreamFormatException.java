package com._1c.v8.core.streams.api;

/**
 * Исключение для списочного потока. Возникает в том случае, если что-то идет
 * не так. (Формат нарушен или содержимое узла и методы не согласуются)
 */
@SuppressWarnings("unused")
public final class ListStreamFormatException extends ListStreamException
{

	/**
	 * Thrown when the stream layout breaks the format or does not match the methods used to read
	 * it.
	 */
	public ListStreamFormatException(String message)
	{
		super(message);
	}

	public ListStreamFormatException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ListStreamFormatException(Throwable cause)
	{
		super(cause);
	}

	public ListStreamFormatException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
