/*
 * Unchecked wrapper that BinaryOutStream throws in place of an IOException; its close also uses
 * one to carry several failures as suppressed exceptions.
 */
package com._1c.v8.core.streams.api;

/**
 * Обертка над реальным ио-исключением.
 */
@SuppressWarnings("unused")
public final class ListStreamIoException extends ListStreamException
{

	public ListStreamIoException(String message)
	{
		super(message);
	}

	public ListStreamIoException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * The message becomes the cause's toString.
	 */
	public ListStreamIoException(Throwable cause)
	{
		super(cause);
	}

	public ListStreamIoException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
