package com._1c.v8.core.streams.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Random;
import java.util.function.Consumer;

import org.junit.function.ThrowingRunnable;

/**
 * What the tests of both formats share.
 */
public final class ListStreamAsserts
{
	private ListStreamAsserts()
	{
	}

	public static byte[] randomBytes(int length)
	{
		byte[] data = new byte[length];
		// Seeded by the length, so the same length always gives the same bytes and a failure
		// repeats from run to run.
		new Random(length).nextBytes(data);
		return data;
	}

	public static void assertFails(Class<? extends ListStreamException> type, String message, ThrowingRunnable run)
	{
		// The message must match exactly, not just the exception type.
		assertEquals(message, assertThrows(type, run).getMessage());
	}

	/**
	 * Writes the list {1, Point(3, -4), 2}.
	 */
	public static void writeObjectBetweenValues(IListOutStream out)
	{
		out.putBeginOfList();
		out.put(1);
		out.put(new Point(3, -4));
		out.put(2);
		out.putEndOfList();
	}

	/**
	 * Reads the list that writeObjectBetweenValues wrote and checks its values.
	 */
	public static void assertObjectBetweenValues(IListInStream in)
	{
		in.getBeginOfList();
		assertEquals(1, in.getInt());
		// getObject fills the Point passed in and returns it, which is why the cast holds.
		Point point = (Point)in.getObject(new Point(0, 0));
		assertEquals(3, point.x);
		assertEquals(-4, point.y);
		assertEquals(2, in.getInt());
		in.getEndOfList();
	}

	/**
	 * Writes the list {1, {content}, 2}, then 3 after it.
	 */
	public static void writeAroundListToSkip(IListOutStream out, Consumer<IListOutStream> content)
	{
		out.putBeginOfList();
		out.put(1);
		out.putBeginOfList();
		// The content sits in a nested list, so skipping must pass it whatever it holds.
		content.accept(out);
		out.putEndOfList();
		out.put(2);
		out.putEndOfList();
		out.put(3);
	}

	/**
	 * Reads the 1 that writeAroundListToSkip wrote, skips the rest of its list, and checks the 3 after it.
	 */
	public static void assertSkipsListContent(IListInStream in)
	{
		in.getBeginOfList();
		assertEquals(1, in.getInt());
		// After the 1, this passes the nested list and the 2 and stops at the outer end of list;
		// the 3 read after it proves nothing was skipped too far.
		in.skipListContent();
		in.getEndOfList();
		assertEquals(3, in.getInt());
	}
}
