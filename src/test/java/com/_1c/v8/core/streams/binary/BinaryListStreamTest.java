package com._1c.v8.core.streams.binary;

import static com._1c.v8.core.streams.api.ListStreamAsserts.assertFails;
import static com._1c.v8.core.streams.api.ListStreamAsserts.assertObjectBetweenValues;
import static com._1c.v8.core.streams.api.ListStreamAsserts.assertSkipsListContent;
import static com._1c.v8.core.streams.api.ListStreamAsserts.randomBytes;
import static com._1c.v8.core.streams.api.ListStreamAsserts.writeAroundListToSkip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com._1c.v8.core.streams.api.ListStreamFileNotClosedException;
import com._1c.v8.core.streams.api.ListStreamFormatException;
import com._1c.v8.core.streams.api.ListStreamIoException;
import com._1c.v8.core.streams.api.ListStreamAsserts;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.Test;

public class BinaryListStreamTest
{
	/**
	 * Values on either side of the 8-, 16- and 32-bit limits, in both signs. Long.MIN_VALUE is
	 * left to longMinValueReadsBack.
	 */
	private static final long[] LONGS = { 0, 9, 10, 255, 256, 65535, 65536, 0xFFFFFFFFL, 0x100000000L, Long.MAX_VALUE,
		-1, -255, -256, -65535, -65536, -0xFFFFFFFFL, -0x100000000L, Long.MIN_VALUE + 1 };

	/**
	 * The output is closed before its bytes are taken, so everything written is in them.
	 */
	private static byte[] write(Consumer<BinaryOutStream> writer)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (BinaryOutStream out = new BinaryOutStream(bytes))
		{
			writer.accept(out);
		}
		return bytes.toByteArray();
	}

	private static BinaryInStream read(byte[] data)
	{
		return new BinaryInStream(new ByteArrayInputStream(data));
	}

	/**
	 * Each int is cast to a byte, so hex values above 0x7F can be passed as they are.
	 */
	private static BinaryInStream read(int... data)
	{
		byte[] bytes = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			bytes[i] = (byte)data[i];
		return read(bytes);
	}

	@Test
	public void valuesReadBackAsWritten()
	{
		UUID id = UUID.randomUUID();
		// 2^64 - 1 is the largest BigInteger the writer accepts; see longMinValueReadsBack.
		BigInteger ulongMax = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);
		byte[] data = write(out -> {
			out.putBeginOfList();
			out.put(true);
			out.putBeginOfList();
			out.put((byte)-128);
			out.put((byte)127);
			out.putEndOfList();
			out.putBeginOfList();
			out.putEndOfList();
			out.put(false);
			out.put((short)-300);
			out.put(Integer.MIN_VALUE);
			for (long value : LONGS)
				out.put(value);
			out.put(1.5f);
			out.put(-2.25d);
			out.put("");
			out.put("x");
			out.put("Latin-1 é");
			out.put("Кириллица");
			out.put(new byte[] { 1, 2, 3 });
			out.put(id);
			out.put(new UUID(0, 0));
			out.put(new BigDecimal("12345"));
			out.put(new BigDecimal("-0.125"));
			out.put(ulongMax);
			out.put(BigInteger.valueOf(-70000));
			out.putEndOfList();
		});

		try (BinaryInStream in = read(data))
		{
			in.getBeginOfList();
			assertTrue(in.getBoolean());
			in.getBeginOfList();
			assertEquals(-128, in.getByte());
			assertEquals(127, in.getByte());
			in.getEndOfList();
			in.getBeginOfList();
			in.getEndOfList();
			assertFalse(in.getBoolean());
			assertEquals(-300, in.getShort());
			assertEquals(Integer.MIN_VALUE, in.getInt());
			for (long value : LONGS)
				assertEquals(value, in.getLong());
			assertEquals(1.5f, in.getFloat(), 0);
			assertEquals(-2.25d, in.getDouble(), 0);
			assertEquals("", in.getString());
			assertEquals("x", in.getString());
			assertEquals("Latin-1 é", in.getString());
			assertEquals("Кириллица", in.getString());
			assertArrayEquals(new byte[] { 1, 2, 3 }, in.getBytes());
			assertEquals(id, in.getUuid());
			assertEquals(new UUID(0, 0), in.getUuid());
			assertEquals(new BigDecimal("12345"), in.getBigDecimal());
			assertEquals(new BigDecimal("-0.125"), in.getBigDecimal());
			assertEquals(ulongMax, in.getBigInteger());
			assertEquals(BigInteger.valueOf(-70000), in.getBigInteger());
			in.getEndOfList();
		}
	}

	@Test
	public void lengthsOfEveryWidthReadBack()
	{
		// Each string is 300 chars (past 255) or 70000 (past 65535), each length in both a Latin-1
		// and a Cyrillic form; the byte arrays take the same two lengths.
		String latin = Strings.repeat("ab\u00ff", 100);
		String other = Strings.repeat("я", 300);
		String longLatin = Strings.repeat("z", 70000);
		String longOther = Strings.repeat("ж", 70000);
		byte[] shortBytes = randomBytes(300);
		byte[] longBytes = randomBytes(70000);
		byte[] data = write(out -> {
			out.putBeginOfList();
			out.put(latin);
			out.put(other);
			out.put(longLatin);
			out.put(longOther);
			out.put(shortBytes);
			out.put(longBytes);
			out.putEndOfList();
		});

		BinaryInStream in = read(data);
		in.getBeginOfList();
		assertEquals(latin, in.getString());
		assertEquals(other, in.getString());
		assertEquals(longLatin, in.getString());
		assertEquals(longOther, in.getString());
		assertArrayEquals(shortBytes, in.getBytes());
		assertArrayEquals(longBytes, in.getBytes());
		in.getEndOfList();
	}

	@Test
	public void uuidBytesFollowItsHexDigits()
	{
		byte[] data = write(out -> out.put(UUID.fromString("00112233-4455-6677-8899-aabbccddeeff")));

		// One tag byte 0x15, then 00 11 22 … ff: i * 0x11 for i from 0 to 15 runs 0x00 to 0xFF, so
		// the bytes follow the hex digits as Uuids lays them out.
		byte[] expected = new byte[17];
		expected[0] = 0x15;
		for (int i = 0; i < 16; i++)
			expected[i + 1] = (byte)(i * 0x11);
		assertArrayEquals(expected, data);
	}

	@Test
	public void byteArrayAfterAnotherValueReadsBack()
	{
		BinaryInStream in = read(write(out -> {
			out.putBeginOfList();
			out.put(1);
			out.put(new byte[] { 42 });
			out.put(2);
			out.putEndOfList();
		}));

		in.getBeginOfList();
		assertEquals(1, in.getInt());
		assertArrayEquals(new byte[] { 42 }, in.getBytes());
		assertEquals(2, in.getInt());
		in.getEndOfList();
	}

	@Test
	public void longMinValueReadsBack()
	{
		BigInteger min = BigInteger.valueOf(Long.MIN_VALUE);
		BinaryInStream in = read(write(out -> {
			out.putBeginOfList();
			out.put(Long.MIN_VALUE);
			out.put(min);
			out.put(new BigDecimal(min));
			out.putEndOfList();
		}));

		in.getBeginOfList();
		assertEquals(Long.MIN_VALUE, in.getLong());
		assertEquals(min, in.getBigInteger());
		assertEquals(new BigDecimal(min), in.getBigDecimal());
		in.getEndOfList();

		// The BigInteger range that can be written is Long.MIN_VALUE to 2^64 - 1; one step past
		// either end is refused on write.
		assertThrows(IllegalArgumentException.class, () -> write(out -> out.put(min.subtract(BigInteger.ONE))));
		assertThrows(IllegalArgumentException.class, () -> write(out -> out.put(BigInteger.ONE.shiftLeft(64))));
	}

	@Test
	public void oneLatin1CharStringReadsBack()
	{
		// A string of a single Latin-1 char, the shortest non-ASCII case.
		assertEquals("é", read(write(out -> out.put("é"))).getString());
	}

	@Test
	public void skipListContentPassesNestedListsAndEveryValueKind()
	{
		// The skipped list holds every kind of value, long strings and arrays, and a nested list.
		byte[] data = write(out -> writeAroundListToSkip(out, inner -> {
			inner.put(-70000L);
			inner.put(Long.MAX_VALUE);
			inner.put(1.5f);
			inner.put(2.5d);
			inner.put(UUID.randomUUID());
			inner.put(new BigDecimal("0.5"));
			inner.putBeginOfList();
			inner.put("я");
			inner.put(Strings.repeat("я", 300));
			inner.put(Strings.repeat("я", 70000));
			inner.putEndOfList();
			inner.put(randomBytes(300));
			inner.put(randomBytes(70000));
			inner.put(new ByteArrayInputStream(randomBytes(100)));
		}));

		assertSkipsListContent(read(data));
	}

	private static int temporaryFiles()
	{
		// Counts the files in java.io.tmpdir whose names start with the prefix that the reader's
		// temporary files carry; any other process that makes such files there will upset the
		// counts.
		return new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("v8intcorefbos")).length;
	}

	@Test
	public void fileOverTheMemoryLimitGoesThroughATemporaryFile() throws IOException
	{
		// 40000 bytes make getFile go through a temporary file, as the count after it shows.
		byte[] content = randomBytes(40000);
		byte[] data = write(out -> {
			out.putBeginOfList();
			out.put(new ByteArrayInputStream(content));
			out.put(7);
			out.putEndOfList();
		});

		int filesBefore = temporaryFiles();
		BinaryInStream in = read(data);
		in.getBeginOfList();
		InputStream file = in.getFile();
		assertEquals(filesBefore + 1, temporaryFiles());
		String notClosed = "Inner stream must be closed before reading.";
		// While the returned file is open, any other read from the list stream fails with this
		// message.
		assertFails(ListStreamFileNotClosedException.class, notClosed, in::getInt);
		assertFails(ListStreamFileNotClosedException.class, notClosed, in::getFile);

		// available reports the whole content at once.
		assertEquals(content.length, file.available());
		assertArrayEquals(content, ByteStreams.toByteArray(file));
		file.close();
		// Closing the file deletes its temporary file and lets reading go on with the 7.
		assertEquals(filesBefore, temporaryFiles());
		assertEquals(7, in.getInt());
		in.getEndOfList();
		in.close();
	}

	@Test
	public void closeThrowsWhileAReturnedFileIsOpen() throws IOException
	{
		BinaryInStream in = read(write(out -> out.putBinFile(new ByteArrayInputStream(new byte[] { 5, 6 }))));
		InputStream file = in.getBinFile();
		// close refuses while a returned file is still open; once that file is closed, close
		// succeeds.
		assertThrows(ListStreamFileNotClosedException.class, in::close);
		assertArrayEquals(new byte[] { 5, 6 }, ByteStreams.toByteArray(file));
		file.close();
		in.close();
	}

	@Test
	public void emptyFilesAndWholeChunksReadBack() throws IOException
	{
		// Covers an empty file and lengths that are exact multiples of 16384, through both getFile
		// and getBinFile.
		for (int length : new int[] { 0, 16384, 32768 })
		{
			byte[] content = randomBytes(length);
			BinaryInStream in = read(write(out -> {
				out.putBeginOfList();
				out.put(new ByteArrayInputStream(content));
				out.putBinFile(new ByteArrayInputStream(content));
				out.putEndOfList();
			}));

			in.getBeginOfList();
			try (InputStream file = in.getFile())
			{
				assertArrayEquals(content, ByteStreams.toByteArray(file));
			}
			try (InputStream file = in.getBinFile())
			{
				assertArrayEquals(content, ByteStreams.toByteArray(file));
			}
			in.getEndOfList();
		}
	}

	@Test
	public void objectReadsBackBetweenValues()
	{
		byte[] data = write(ListStreamAsserts::writeObjectBetweenValues);
		assertObjectBetweenValues(read(data));

		// The object's values are list values, separated by commas like the values around them.
		BinaryInStream in = read(data);
		in.getBeginOfList();
		// The Point's fields read back as plain ints among the values around them.
		for (int value : new int[] { 1, 3, -4, 2 })
			assertEquals(value, in.getInt());
		in.getEndOfList();
	}

	@Test
	public void malformedInputFailsWithItsMessage()
	{
		// Each failure message is checked in full, including the position it reports.
		assertFails(ListStreamFormatException.class, "Begin of list expected.", () -> read(0x02).getBeginOfList());
		assertFails(ListStreamFormatException.class, "End of list expected.", () -> read(0x02).getEndOfList());
		assertFails(ListStreamFormatException.class, "Unknown tag \"29\" at position 1.", () -> read(0x1D).getInt());
		assertFails(ListStreamFormatException.class, "Expected value of type \"byte\" at position 3.",
			() -> read(write(out -> out.put(300))).getByte());
		assertFails(ListStreamFormatException.class, "Expected value of type \"boolean\" at position 1.",
			() -> read(0x03).getBoolean());
		assertFails(ListStreamFormatException.class, "Expected value of type \"double\" at position 1.",
			() -> read(0x13, 0, 0, 0, 0).getDouble());
		assertFails(ListStreamFormatException.class, "Unexpected end of stream was found.", () -> read(0x0F, 1).getInt());

		// The first byte reads as an int, but the second does not follow it as a next value, so
		// the second getInt fails at position 2.
		BinaryInStream in = read(0x02, 0x03);
		in.getInt();
		assertFails(ListStreamFormatException.class, "Unexpected tag \"3\" at position 2.", in::getInt);

		BinaryInStream afterUuid = read(write(out -> {
			out.putBeginOfList();
			out.put(UUID.randomUUID());
			out.put("xyz");
			out.putEndOfList();
		}));
		afterUuid.getBeginOfList();
		afterUuid.getUuid();
		// Reading an int where the string lies fails at the position just past the UUID, so
		// getUuid consumed exactly the UUID.
		assertFails(ListStreamFormatException.class, "Unknown tag \"26\" at position 18.", afterUuid::getInt);
	}

	@Test
	public void closeReportsFailuresOfTheOutput()
	{
		// An output whose write and close both throw.
		BinaryOutStream out = new BinaryOutStream(new OutputStream()
		{
			@Override
			public void write(int b) throws IOException
			{
				throw new IOException("write");
			}

			@Override
			public void close() throws IOException
			{
				throw new IOException("close");
			}
		});
		// This does not throw although write does, so the bytes are held back until close.
		out.putEndOfList();

		// close reports one ListStreamIoException that carries both failures as suppressed
		// exceptions.
		ListStreamIoException e = assertThrows(ListStreamIoException.class, out::close);
		assertEquals("Close stream failed.", e.getMessage());
		assertEquals(2, e.getSuppressed().length);
		// A second close passes quietly.
		out.close();
	}
}
