/*
 * Unchecked list-stream error that carries only a message.
 */
package com._1c.v8.core.streams.api;

@SuppressWarnings("unused")
public class ListStreamFileNotClosedException extends ListStreamException
{
	public ListStreamFileNotClosedException(String message)
	{
		super(message);
	}
}
