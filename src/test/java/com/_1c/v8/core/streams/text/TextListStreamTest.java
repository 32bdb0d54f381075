/*
 * Round-trips values through TextListOutStream and TextListInStream and checks details of the text
 * form: quotes doubled inside strings, hex escapes for surrogate chars and base64 split into
 * lines. It also checks the message each kind of malformed input fails with. The write helper
 * produces the text with a stream that is then closed, and read wraps that text in a new reader,
 * so each test sees exactly what one writer left.
 */
package com._1c.v8.core.streams.text;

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

import com._1c.v8.core.streams.api.ListStreamFormatException;
import com._1c.v8.core.streams.api.ListStreamIoException;
import com._1c.v8.core.streams.api.ListStreamAsserts;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.Test;

public class TextListStreamTest {

	private static String write(Consumer<TextListOutStream> writer) {
		StringWriter text = new StringWriter();
		// The line separator is fixed to CRLF so the base64 line breaks checked below are
		// predictable.
		try (TextListOutStream out = new TextListOutStream(text, "\r\n")) {
			writer.accept(out);
		}
		return text.toString();
	}

	private static TextListInStream read(String text) {
		return new TextListInStream(new StringReader(text));
	}

	@Test
	public void valuesReadBackAsWritten() {
		UUID id = UUID.randomUUID();
		String text = write(out -> {
			out.putBeginOfList();
			out.put(true);
			out.putBeginOfList();
			out.put((byte) -128);
			out.put((short) 32767);
			out.putEndOfList();
			out.put(false);
			out.put(Integer.MIN_VALUE);
			out.put(Long.MAX_VALUE);
			out.put(1.5f);
			out.put(-2.25e300d);
			out.put("");
			out.put("say \"hi\"");
			out.put("Latin-1 é, Кириллица, \uD83D\uDE00");
			out.put(id);
			out.put(new BigDecimal("-0.125"));
			out.put(BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE));
			out.putEndOfList();
		});

		// A quote inside a string is written twice, and each of the emoji's two surrogates is
		// written as a quote, a backslash and four hex digits. Cyrillic text stays literal.
		assertTrue(text, text.contains(",\"say \"\"hi\"\"\","));
		assertTrue(text, text.contains("Кириллица, \"\\d83d\"\\de00\","));
		TextListInStream in = read(text);
		in.getBeginOfList();
		assertTrue(in.getBoolean());
		in.getBeginOfList();
		assertEquals(-128, in.getByte());
		assertEquals(32767, in.getShort());
		in.getEndOfList();
		assertFalse(in.getBoolean());
		assertEquals(Integer.MIN_VALUE, in.getInt());
		assertEquals(Long.MAX_VALUE, in.getLong());
		assertEquals(1.5f, in.getFloat(), 0);
		assertEquals(-2.25e300d, in.getDouble(), 0);
		assertEquals("", in.getString());
		assertEquals("say \"hi\"", in.getString());
		assertEquals("Latin-1 é, Кириллица, \uD83D\uDE00", in.getString());
		assertEquals(id, in.getUuid());
		assertEquals(new BigDecimal("-0.125"), in.getBigDecimal());
		assertEquals(BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE), in.getBigInteger());
		in.getEndOfList();
		in.close();
	}

	@Test
	public void stringsLongerThanTheBufferReadBack() {
		for (String piece : new String[] { "a", "\"", "\uD83D\uDE00" }) {
			// Lengths 1020 to 1029 of one-char, doubled-quote and two-char pieces make the written
			// text fall on many sizes around 1024 chars.
			for (int length = 1020; length < 1030; length++) {
				String s = Strings.repeat(piece, length);
				assertEquals(s, read(write(out -> out.put(s))).getString());
			}
		}
	}

	@Test
	public void skipListContentPassesNestedListsAndQuotedText() {
		String text = write(out -> writeAroundListToSkip(out, inner -> {
			inner.put("a,}{\"b\"");
			inner.put("\uD83D\uDE00");
			inner.putBeginOfList();
			inner.put(2.5d);
			inner.putEndOfList();
			// The skipped list holds separators and braces inside quoted text, a nested list and a
			// base64 file, and none of these may end the skip early.
			inner.putBinFile(new ByteArrayInputStream(randomBytes(100)));
			inner.put(UUID.randomUUID());
		}));

		assertSkipsListContent(read(text));
	}

	@Test
	public void filesAndBytesReadBackAsBase64Lines() throws IOException {
		byte[] small = randomBytes(100);
		byte[] large = randomBytes(40000);
		String text = write(out -> {
			out.putBeginOfList();
			out.put(small);
			out.put(new byte[0]);
			out.put(new ByteArrayInputStream(large));
			out.putBinFile(new ByteArrayInputStream(small));
			out.put(7);
			out.putEndOfList();
		});

		String base64 = java.util.Base64.getEncoder().encodeToString(small);
		// 100 bytes give 136 base64 chars: two full lines of 64, each followed by CRLF, then the
		// last 8 chars before the comma.
		assertTrue(text, text.startsWith("{" + base64.substring(0, 64) + "\r\n" + base64.substring(64, 128) + "\r\n"
			+ base64.substring(128) + ","));
		// putBinFile writes its base64 inside braces after a #base64: prefix, broken into lines
		// the same way.
		assertTrue(text, text.contains("{#base64:" + base64.substring(0, 64) + "\r\n"));
		TextListInStream in = read(text);
		in.getBeginOfList();
		assertArrayEquals(small, in.getBytes());
		assertArrayEquals(new byte[0], in.getBytes());
		try (InputStream file = in.getFile()) {
			assertArrayEquals(large, ByteStreams.toByteArray(file));
		}
		try (InputStream file = in.getBinFile()) {
			assertArrayEquals(small, ByteStreams.toByteArray(file));
		}
		assertEquals(7, in.getInt());
		in.getEndOfList();

		// A reader that gives a few chars at a time, as one that is not ready does.
		StringReader source = new StringReader(text);
		in = new TextListInStream(new Reader() {
			@Override
			public int read(char[] buffer, int offset, int length) throws IOException {
				// The reader returns at most 7 chars per read, so tokens and base64 lines are
				// split across reads.
				return source.read(buffer, offset, Math.min(length, 7));
			}

			@Override
			public void close() {
			}
		});
		in.getBeginOfList();
		assertArrayEquals(small, in.getBytes());
		// The empty byte array is read only to move past it.
		in.getBytes();
		try (InputStream file = in.getFile()) {
			assertArrayEquals(large, ByteStreams.toByteArray(file));
		}
		try (InputStream file = in.getBinFile()) {
			assertArrayEquals(small, ByteStreams.toByteArray(file));
		}
	}

	@Test
	public void objectReadsBackBetweenValues() {
		assertObjectBetweenValues(read(write(ListStreamAsserts::writeObjectBetweenValues)));
	}

	@Test
	public void malformedInputFailsWithItsMessage() {
		assertFails(ListStreamFormatException.class, "Expected begin of the list.", () -> read("1").getBeginOfList());
		assertFails(ListStreamFormatException.class, "Expected end of the list.", () -> read("1").getEndOfList());
		assertFails(ListStreamFormatException.class, "Expected \"0\" or \"1\".", () -> read("2").getBoolean());
		// The escape \00g0 holds a g where a hex digit must be.
		assertFails(ListStreamFormatException.class, "Expected hex digit.", () -> read("\"\"\\00g0\"").getString());
		// The closing quote never comes, so the reader runs out of input.
		assertFails(ListStreamIoException.class, "Unexpected end of stream was found.", () -> read("\"abc").getString());
		assertFails(ListStreamFormatException.class, "Expected base64 prefix.", () -> read("{#base32:}").getBinFile());
		assertThrows(ListStreamFormatException.class, () -> read("x1").getInt());
		assertThrows(ListStreamFormatException.class, () -> read("{}").getUuid());

		// The missing comma between 1 and 2 makes the second getInt fail.
		TextListInStream in = read("{1 2}");
		in.getBeginOfList();
		in.getInt();
		assertFails(ListStreamFormatException.class, "Expected \",\".", in::getInt);
	}
}
