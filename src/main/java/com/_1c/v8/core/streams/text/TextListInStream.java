/*
 * Parses a text list format from a Reader: brace-delimited, comma-separated nested lists of
 * scalars, quoted strings, UUIDs and base64 binary data. All input goes through one
 * BufferedReader, and peek uses mark/reset to look one char ahead; end of stream is reported as
 * char 0. The needComma flag ties the calls together: each value reader sets it, and the next
 * reader consumes the separating comma through skipGap, so values must be read in the order they
 * were written. Binary data is decoded into a FileBackedOutputStream with a 16 KB memory limit and
 * returned as a stream that deletes its backing file when closed.
 */
package com._1c.v8.core.streams.text;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;
import com._1c.v8.core.streams.api.FileBackedOutputStream;
import com._1c.v8.core.streams.api.IListInStream;
import com._1c.v8.core.streams.api.IListStreamObject;
import com._1c.v8.core.streams.api.ListStreamFormatException;
import com._1c.v8.core.streams.api.ListStreamIoException;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.UUID;

public final class TextListInStream implements IListInStream {

	private static final char BEGIN_OF_LIST = '{';
	private static final char END_OF_LIST = '}';
	private static final char COMMA = ',';
	private static final char QUOTE = '"';
	private static final char BACKSLASH = '\\';

	private static final char TRUE = '1';
	private static final char FALSE = '0';

	private static final String BASE64_PREFIX = "#base64:";
	private static final String LINE_ENDINGS = "\r\n";

	private static final char[] SEPARATORS;

	/**
	 * isEof compares peek against this value, so a literal '\0' in the input is indistinguishable
	 * from end of stream.
	 */
	private static final char CHAR_END_OF_STREAM = (char) 0;

	private static final int MEMORY_FILE_LIMIT = 16 * 1024;

	/**
	 * Number of base64 chars decoded per batch; 64 is a multiple of 4, so a full batch decodes
	 * without padding.
	 */
	private static final int FILE_BATCH_SIZE = 64;

	static {
		SEPARATORS = new char[] { '\n', '\r', ' ', ',', '}', '{', '"', ';', ':' };
		// Sorting is required because readValue looks characters up with Arrays.binarySearch,
		// which only works on a sorted array.
		Arrays.sort(SEPARATORS);
	}

	private final BufferedReader stream;
	/**
	 * Set once a value or a closing brace has been consumed; the next value or nested list must
	 * then consume a comma first (see skipGap).
	 */
	private boolean needComma = false;
	/**
	 * Lazily allocated and reused across calls to avoid a new array per binary field.
	 */
	private char[] fileBuffer;
	private char[] prefixBuffer;

	public TextListInStream(Reader reader) {
		stream = new BufferedReader(reader);
	}

	@Override
	public boolean getComma() {
		// Only spaces are skipped here, not line breaks; when no comma follows, nothing is
		// consumed and needComma is left unchanged.
		skipAllSpaces();
		if (peek() != COMMA) {
			return false;
		} else {
			read();
			needComma = false;
			return true;
		}
	}

	@Override
	public void getBeginOfList() {
		// skipGap runs first so that a nested list following a sibling value consumes the comma
		// before '{'.
		skipGap();
		skipWhitespace();
		if (!isBeginOfList()) {
			throw new ListStreamFormatException(IMessages.MESSAGES.expectedBeginOfList());
		}
		read();
	}

	@Override
	public void getEndOfList() {
		skipWhitespace();
		if (!isEndOfList()) {
			throw new ListStreamFormatException(IMessages.MESSAGES.expectedEndOfList());
		}
		read();
		needComma = true;
	}

	@Override
	public void skipListContent() {
		// The first item needs no comma unless one is already pending; each further item is
		// entered only if getComma finds a separator, so the loop ends at '}' or at the first
		// missing comma.
		for (boolean bFirstItem = !needComma; bFirstItem || getComma(); bFirstItem = false) {
			skipWhitespace();
			if (isChar(QUOTE)) {
				read(); // skip QUOTE
				while (true) {
					if (isEof()) {
						throw new ListStreamIoException(IMessages.MESSAGES.unexpectedEof());
					}
					// Inside a quoted string "" is an escaped quote and "\ begins an escaped char:
					// both continue the string, a lone quote ends it.
					if (isChar(QUOTE)) {
						read();
						// After a quote, a second quote or a backslash means an escape and the
						// string goes on; any other char means the closing quote has been
						// consumed. For "\ the backslash is consumed by the read below, and the
						// hex digits are then skipped as ordinary chars.
						if (!isChar(QUOTE) && !isChar(BACKSLASH)) {
							needComma = true;
							break;
						}
					}
					read();
				}
			} else if (isChar(BEGIN_OF_LIST)) {
				getBeginOfList();
				// Recursion handles nesting of any depth; getEndOfList sets needComma, so the next
				// sibling must be preceded by a comma.
				skipListContent();
				getEndOfList();
			} else if (isChar(END_OF_LIST)) {
				// The '}' is left unread for the caller's getEndOfList.
				break;
			} else {
				// Unquoted scalars run up to the next comma, '}' or end of stream.
				while (!isEof() && !isChar(COMMA) && !isChar(END_OF_LIST)) {
					read();
				}
				needComma = true;
			}
		}
	}

	@Override
	public boolean getBoolean() {
		skipGap();
		skipAllSpaces();
		// Exactly one char is consumed; end of stream yields '\0', which fails the check like any
		// other char.
		char ch = read();
		if (ch != TRUE && ch != FALSE) {
			throw new ListStreamFormatException(IMessages.MESSAGES.expectedZeroOrOne());
		}
		needComma = true;
		return ch == TRUE;
	}

	@Override
	public int getInt() {
		String valueStr = readValue();
		try {
			// readValue returns "" when the value position holds '{' or '}', so parsing fails
			// here. needComma is set only after a successful parse.
			int value = Integer.parseInt(valueStr);
			needComma = true;
			return value;
		} catch (NumberFormatException e) {
			throw new ListStreamFormatException(e);
		}
	}

	@Override
	public long getLong() {
		String valueStr = readValue();
		try {
			long value = Long.parseLong(valueStr);
			needComma = true;
			return value;
		} catch (NumberFormatException e) {
			throw new ListStreamFormatException(e);
		}
	}

	@Override
	public float getFloat() {
		String valueStr = readValue();
		try {
			float value = Float.parseFloat(valueStr);
			needComma = true;
			return value;
		} catch (NumberFormatException e) {
			throw new ListStreamFormatException(e);
		}
	}

	@Override
	public double getDouble() {
		String valueStr = readValue();
		try {
			double value = Double.parseDouble(valueStr);
			needComma = true;
			return value;
		} catch (NumberFormatException e) {
			throw new ListStreamFormatException(e);
		}
	}

	@Override
	public UUID getUuid() {
		skipGap();
		skipAllSpaces();
		// Exactly 36 chars, the length of the canonical UUID text, are read with no delimiter
		// check.
		char[] uuid = new char[36];
		read(uuid);
		needComma = true;
		try {
			return UUID.fromString(new String(uuid));
		} catch (IllegalArgumentException e) {
			throw new ListStreamFormatException(e);
		}
	}

	@Override
	public String getString() {
		skipGap();
		skipAllSpaces();
		StringBuilder builder = new StringBuilder();
		boolean findStartSymbol = true;
		// Without an opening quote the loop below never runs, and an empty string is returned
		// without consuming any input.
		if (!isChar(QUOTE)) {
			findStartSymbol = false;
		} else {
			read();
		}

		for (; findStartSymbol;) {
		    while(!isEof() && !isChar(QUOTE)) {
		        char ch = read();
	            builder.append(ch);
		    }

			if (!isEof()) {
				char charQuote = read(); // Двойная кавычка или начало кодировки //
				// "" appends one quote. "\ followed by four hex digits appends the decoded char.
				// Any other char after the quote ends the string and stays unread.
				if (isChar(QUOTE)) {
					read(); // еще одна двойная подряд идущая кавычка
					builder.append(charQuote);
				} else if (isChar(BACKSLASH)) {
					read(); // бэкслеш перед кодом символа
					char[] chrBuf = new char[4];
					// Example: "\00e9 reads the digits 0,0,e,9, and unescapeChar turns them into
					// U+00E9.
					read(chrBuf);
					for (int i = 0; i < 4; i++) {
						if (xdigit(chrBuf[i]) == -1) {
							throw new ListStreamFormatException(IMessages.MESSAGES.expectedHexDigit());
						}
					}
					builder.append(unescapeChar(chrBuf));
				} else {
					break;
				}
			} else {
				throw new ListStreamIoException(IMessages.MESSAGES.unexpectedEof());
			}
		}

		needComma = true;

		return builder.toString();
	}

	@Override
	public BigDecimal getBigDecimal() {
		String valueStr = readValue();
		try {
			BigDecimal value = new BigDecimal(valueStr);
			needComma = true;
			return value;
		} catch (NumberFormatException e) {
			throw new ListStreamFormatException(e);
		}
	}

	@Override
	public IListStreamObject getObject(IListStreamObject obj) {
		skipGap();
		// The object parses itself from the shared reader, so the position it stops at is where
		// the next read continues.
		obj.readFromText(stream);
		needComma = true;
		return obj;
	}

	@Override
	public void close() {
		try {
			stream.close();
		} catch (IOException e) {
			throw new ListStreamIoException(e);
		}
	}

	@Override
	public byte getByte() {
		String valueStr = readValue();
		try {
			byte value = Byte.parseByte(valueStr);
			needComma = true;
			return value;
		} catch (NumberFormatException e) {
			throw new ListStreamFormatException(e);
		}
	}

	@Override
	public short getShort() {
		String valueStr = readValue();
		try {
			short value = Short.parseShort(valueStr);
			needComma = true;
			return value;
		} catch (NumberFormatException e) {
			throw new ListStreamFormatException(e);
		}
	}

	@Override
	public byte[] getBytes() {
		// The whole payload is loaded into memory; closing the stream in try-with-resources
		// deletes any backing file.
		try (InputStream is = decodeBase64()) {
			byte[] bytes = ByteStreams.toByteArray(is);
			needComma = true;
			return bytes;
		} catch (IOException e) {
			throw new ListStreamIoException(e);
		}
	}

	@Override
	public BigInteger getBigInteger() {
		String valueStr = readValue();
		try {
			BigInteger value = new BigInteger(valueStr);
			needComma = true;
			return value;
		} catch (NumberFormatException e) {
			throw new ListStreamFormatException(e);
		}
	}

	@Override
	public InputStream getFile() {
		// The caller owns the returned stream and must close it so the backing file is deleted.
		InputStream is = decodeBase64();
		needComma = true;
		return is;
	}

	@Override
	public InputStream getBinFile() {
		getBeginOfList();
		if (prefixBuffer == null) {
			prefixBuffer = new char[BASE64_PREFIX.length()];
		}

		// The buffer is reused, so it is cleared to '\0' first; a short read at end of stream then
		// cannot match chars left over from an earlier call.
		Arrays.fill(prefixBuffer, CHAR_END_OF_STREAM);
		// The prefix must directly follow '{', since no whitespace is skipped in between.
		read(prefixBuffer);
		if (!BASE64_PREFIX.equals(String.valueOf(prefixBuffer))) {
			throw new ListStreamFormatException(IMessages.MESSAGES.expectedBase64Prefix());
		}
		InputStream is = decodeBase64();
		getEndOfList();
		return is;
	}

	private InputStream decodeBase64() {
		skipGap();
		skipWhitespace();
		if (fileBuffer == null) {
			fileBuffer = new char[FILE_BATCH_SIZE];
		}

		try (FileBackedOutputStream backend = new FileBackedOutputStream(MEMORY_FILE_LIMIT)) {

			try {
				// Batches continue while the next char is base64; line breaks between batches are
				// skipped below, and any other char ends the data.
				while (isBase64(peek())) {
					readBase64(fileBuffer);
					// readBase64 pads a short batch with '='. Example: 3 chars followed by '}'
					// give count 3 plus 61 '=', which Guava trims as trailing padding before
					// decoding 2 bytes.
					byte[] decoded = BaseEncoding.base64().decode(new String(fileBuffer));
					backend.write(decoded, 0, decoded.length);
					while (checkLineEnding(peek())) {
						read();
					}
				}
				backend.flush();
				// Closed before openStream so all data is committed. The returned stream still
				// reads it afterwards, and deletes the temporary file, if any, when it is closed.
				Closeables.close(backend, false);
				return new FilterInputStream(backend.openStream()) {
					@Override
					public void close() throws IOException {
						try {
							super.close();
						} finally {
							backend.deleteFile();
						}
					}
				};
			} catch (IOException e) {
				// Кроме очистки ничего не делаем.
				Closeables.close(backend, true);
				backend.deleteFile();
				throw e;
			}
		} catch (IOException e) {
			throw new ListStreamIoException(e);
		}
	}

	/**
	 * Прочитать имеющуюся порцию символов (base64).
	 *
	 * Если считано меньше символов, чем помещается в предоставленный буфер, то остаток
	 * подставляется base64 паддинг символом '='
	 *
	 * @param buffer буфер для символов
	 * @return количество фактически прочитанных данных
	 *
	 * @throws IOException ошибка чтения потока
	 */
	private int readBase64(char[] buffer) throws IOException {
		// The mark covers a full batch so that reset can step back over it. Example: "AAAA\r\n…"
		// reads 64 chars, finds '\r' at index 4, resets, then skips 4, leaving '\r' as the next
		// char.
		stream.mark(buffer.length);
		int count = read(buffer);
		for (int i = 0, k = count; i < k; ++i) {
			if (!isBase64(buffer[i])) {
				count = i;
				stream.reset();
				stream.skip(count);
				break;
			}
		}
		if (count < buffer.length) {
			Arrays.fill(buffer, count, buffer.length, '=');
		}
		return count;
	}

	private boolean checkLineEnding(char ch) {
		return ch == '\n' || ch == '\r';
	}

	private boolean isBase64(char ch) {
		return (ch >= 'A' && ch <= 'Z') || ch >= '0' && ch <= '9' || (ch >= 'a' && ch <= 'z') || ch == '+' || ch == '/'
				|| ch == '=';
	}

	private void skipAllSpaces() {
		while (peek() == ' ') {
			read();
		}
	}

	private void skipWhitespace() {
		// Matches space, CR or LF; the end-of-stream '\0' matches none of them, so the loop stops
		// at end of input.
		while (peek() == ' ' || LINE_ENDINGS.indexOf(peek()) >= 0) {
			read();
		}
	}

	private boolean isBeginOfList() {
		return peek() == BEGIN_OF_LIST;
	}

	private boolean isEndOfList() {
		return peek() == END_OF_LIST;
	}

	private String readValue() {
		skipGap();
		skipAllSpaces();
		StringBuilder builder = new StringBuilder();
		// A list bracket at the value position yields an empty token, which the numeric parsers
		// then reject.
		if (isBeginOfList() || isEndOfList()) {
			return builder.toString();
		}
		for (; !isEof();) {
			char ch = peek();
			// A separator ends the token without being consumed.
			if (Arrays.binarySearch(SEPARATORS, ch) >= 0) {
				break;
			}
			builder.append(ch);
			read();
		}
		return builder.toString();
	}

	private char peek() {
		try {
			// read takes one char and reset restores it, so nothing is consumed; at end of stream
			// the result is '\0'.
			stream.mark(1);
			char ch = read();
			stream.reset();
			return ch;
		} catch (IOException e) {
			throw new ListStreamIoException(e);
		}
	}

	private char read() {
		char[] buffer = new char[1];
		int nch = read(buffer);
		// At end of stream read(char[]) returns 0, and buffer[0] keeps its initial '\0', which
		// equals CHAR_END_OF_STREAM.
		return (nch < 0) ? CHAR_END_OF_STREAM : buffer[0];
	}

	private int read(char[] buffer) {
		try {
			int nch = stream.read(buffer);
			// A reader that is not ready may give fewer chars than asked, so reading goes on until
			// the buffer is full or the stream ends.
			for (int more; nch > 0 && nch < buffer.length && (more = stream.read(buffer, nch, buffer.length - nch)) > 0;) {
				nch += more;
			}
			// End of stream (-1) is reported as 0 chars read, so a caller's buffer keeps its
			// previous content past that point.
			return nch < 0 ? 0 : nch; 
		} catch (IOException e) {
			throw new ListStreamIoException(e);
		}
	}

	private boolean isEof() {
		return peek() == CHAR_END_OF_STREAM;
	}

	private void skipGap() {
		if (needComma) {
			skipAllSpaces();
			// getComma clears needComma on success, so the pending separator is consumed exactly
			// once.
			if (!getComma()) {
				throw new ListStreamFormatException(IMessages.MESSAGES.expectedComma());
			}
			needComma = false;
		}
	}

	private boolean isChar(char ch) {
		return peek() == ch;
	}

	private static char unescapeChar(char[] chrBuf) {
		int[] res = new int[4];
		res[0] = xdigit(chrBuf[0]);
		res[1] = xdigit(chrBuf[1]);
		res[2] = xdigit(chrBuf[2]);
		res[3] = xdigit(chrBuf[3]);
		// Four nibbles are combined most significant first: for "00e9" that gives 0x0000 | 0x000 |
		// 0xE0 | 0x9, which is 0x00E9.
		char ch = (char) (res[0] << 12);
		ch |= res[1] << 8;
		ch |= res[2] << 4;
		ch |= res[3];
		return ch;
	}

	private static int xdigit(char ch) {
		if (ch >= '0' && ch <= '9') {
			return ch - '0';
		} else if (ch >= 'a' && ch <= 'f') {
			return ch - 'a' + 10;
		} else if (ch >= 'A' && ch <= 'F') {
			return ch - 'A' + 10;
		}
		// -1 marks a non-hex char; getString checks for it before unescapeChar runs.
		return -1;
	}

	@Localizable
	interface IMessages {

		static IMessages MESSAGES = LocalizableFactory.create(IMessages.class);

		@DefaultString("Expected base64 prefix.")
		String expectedBase64Prefix();

		@DefaultString("Expected begin of the list.")
		String expectedBeginOfList();

		@DefaultString("Expected \",\".")
		String expectedComma();

		@DefaultString("Expected end of the list.")
		String expectedEndOfList();

		@DefaultString("Expected hex digit.")
		String expectedHexDigit();

		@DefaultString("Expected \"0\" or \"1\".")
		String expectedZeroOrOne();

		@DefaultString("Unexpected end of stream was found.")
		String unexpectedEof();
	}
}
