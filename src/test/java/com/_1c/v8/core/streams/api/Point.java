/*
 * A two-int test object that writes itself either as two list values, x then y, or as the text
 * {x,y}, and reads either form back in the same order.
 */
package com._1c.v8.core.streams.api;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * A test object of two ints, written as two list values, or as the text {x,y}.
 */
public class Point implements IListStreamObject
{
	public int x;
	public int y;

	public Point(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	@Override
	public void readFromText(Reader reader)
	{
		StringBuilder text = new StringBuilder();
		try
		{
			for (int ch = reader.read(); ch != '}'; ch = reader.read())
				text.append((char)ch);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		// The loop stops at the closing brace without keeping it, and substring(1) drops the first
		// char, the opening brace, so {3,4} yields the parts 3 and 4.
		String[] parts = text.substring(1).split(",");
		x = Integer.parseInt(parts[0]);
		y = Integer.parseInt(parts[1]);
	}

	@Override
	public void writeAsText(Writer writer)
	{
		try
		{
			writer.write("{" + x + "," + y + "}");
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void readFromBinary(IListInStream input)
	{
		x = input.getInt();
		y = input.getInt();
	}

	@Override
	public void writeAsBinary(IListOutStream output)
	{
		output.put(x);
		output.put(y);
	}
}
