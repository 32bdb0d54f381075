/*
 * Unchecked base for the list-stream errors, so list-stream methods need no throws clauses and
 * callers can catch format, I/O and not-closed failures together.
 */
package com._1c.v8.core.streams.api;

@SuppressWarnings("unused")
public abstract class ListStreamException extends RuntimeException
{
	public ListStreamException(String message)
	{
		super(message);
	}

	public ListStreamException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ListStreamException(Throwable cause)
	{
		super(cause);
	}

	public ListStreamException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
