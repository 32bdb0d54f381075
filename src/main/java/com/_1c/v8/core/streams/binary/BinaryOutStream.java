/*
 * Writes values into a compact binary list format: each value is a tag byte, sometimes followed by
 * a little-endian number or length and then payload bytes. The top three bits of a tag byte mark
 * comma, list begin and list end; they wait in outTag and merge into the next byte written, while
 * commaNeeded records that a value has just ended. Value writers call putComma first, write tags
 * through putTag, then set commaNeeded. The last pending byte, usually the closing END_OF_LIST,
 * reaches the output only in close. Write failures surface as the unchecked ListStreamIoException.
 */
package com._1c.v8.core.streams.binary;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;
import com._1c.v8.core.Uuids;
import com._1c.v8.core.streams.api.IListOutStream;
import com._1c.v8.core.streams.api.IListStreamObject;
import com._1c.v8.core.streams.api.ListStreamIoException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Слой, отвечающий за плоскую запись объектов в поток
 */
public class BinaryOutStream implements IListOutStream
{
	@Localizable
	private interface IMessages
	{
		IMessages INSTANCE = LocalizableFactory.create(IMessages.class);

		@DefaultString("Close stream failed.")
		String close_failed();
	}

	private static final UUID EMPTY_UUID = new UUID(0, 0);
	/**
	 * A chunk shorter than this ends the chunk list in put(InputStream) and putBinFile.
	 */
	private static final int FILE_BATCH_CHUNK_SIZE = 16384;
	private static final int UBYTE_MAX = 0xFF;
	private static final int USHORT_MAX = 0xFFFF;
	private static final long UINT_MAX = 0xFFFFFFFFL;

	private static final BigInteger LONG_MIN = BigInteger.valueOf(Long.MIN_VALUE);
	/**
	 * 2^64 - 1, twice Long.MAX_VALUE plus one; together with LONG_MIN it bounds what
	 * put(BigInteger) accepts.
	 */
	private static final BigInteger ULONG_MAX = BigInteger.valueOf(Long.MAX_VALUE)
			.add(BigInteger.valueOf(Long.MAX_VALUE))
			.add(BigInteger.ONE);

	/**
	 * Indexed by the value itself: 7 maps to TAG7, so the values 0..9 need no payload.
	 */
	private static final int TAGS_FOR_DIGITS[] = { BinaryTags.TAG0,
			BinaryTags.TAG1,
			BinaryTags.TAG2,
			BinaryTags.TAG3,
			BinaryTags.TAG4,
			BinaryTags.TAG5,
			BinaryTags.TAG6,
			BinaryTags.TAG7,
			BinaryTags.TAG8,
			BinaryTags.TAG9 };

	private byte[] fileBuffer;
	/**
	 * Pending byte not yet written: COMMA, BEGIN_OF_LIST and END_OF_LIST bits, or 0 when nothing
	 * waits.
	 */
	private int outTag;
	/**
	 * Set after each finished value or list end so the next element gets a comma; false at the
	 * start and right after a list begins.
	 */
	private boolean commaNeeded;
	private OutputStream output;
	private boolean closed;

	public BinaryOutStream(OutputStream output)
	{
		this.output = output;
		commaNeeded = false;
	}

	@Override
	public void putBeginOfList()
	{
		// A byte holds each flag only once, so an earlier begin must go out first; a pending end
		// and comma merge with the new begin, making "}, {" the single byte 0xE0.
		if ((outTag & (BinaryTags.BEGIN_OF_LIST | BinaryTags.TAG_MASK)) != 0)
		{
			emitByte(outTag);
			outTag = 0;
		}

		putComma();
		outTag = outTag | BinaryTags.BEGIN_OF_LIST;
	}

	@Override
	public void putEndOfList()
	{
		// Everything pending is written first, so an empty list writes its begin byte and the 0x20
		// follows in a later byte.
		if (outTag != 0)
		{
			emitByte(outTag);
			outTag = 0;
		}

		outTag = outTag | BinaryTags.END_OF_LIST;
		commaNeeded = true;
	}

	@Override
	public void put(boolean b)
	{
		putComma();
		// Same bytes as put(1) and put(0).
		putTag(b ? BinaryTags.TAG1 : BinaryTags.TAG0);
		commaNeeded = true;
	}

	@Override
	public void put(byte b)
	{
		putComma();
		if (b < 0)
			putNegativeInteger(-b);
		else
			putInteger(b);
		commaNeeded = true;
	}

	@Override
	public void put(short i)
	{
		putComma();
		if (i < 0)
			putNegativeInteger(-i);
		else
			putInteger(i);
		commaNeeded = true;
	}

	@Override
	public void put(int i)
	{
		putComma();
		// Widening before negating keeps Integer.MIN_VALUE exact: its magnitude 2147483648 goes
		// out as NEGATIVE_INTEGER32 with bytes 00 00 00 80.
		if (i < 0)
			putNegativeInteger(-(long)i);
		else
			putInteger(i);
		commaNeeded = true;
	}

	@Override
	public void put(long i)
	{
		putComma();
		if (i < 0L)
			putNegativeInteger(-i);
		else
			putInteger(i);
		commaNeeded = true;
	}

	@Override
	public void put(float f)
	{
		putComma();
		putTag(BinaryTags.FLOAT);
		// Raw IEEE 754 bits as four little-endian bytes; put(double) writes eight, low half first.
		emitInteger(Float.floatToIntBits(f));
		commaNeeded = true;
	}

	@Override
	public void put(double d)
	{
		putComma();
		putTag(BinaryTags.DOUBLE);
		emitLong(Double.doubleToLongBits(d));
		commaNeeded = true;
	}

	@Override
	public void put(String s)
	{
		putComma();
		putString(s);
		commaNeeded = true;
	}

	@Override
	public void put(UUID u)
	{
		putComma();

		if (u.equals(EMPTY_UUID))
			putTag(BinaryTags.TAG0);
		else
		{
			putTag(BinaryTags.UUID);
			byte[] bytes = Uuids.toBinary(u);
			emitBinaryBuffer(bytes, bytes.length);
		}

		commaNeeded = true;
	}

	@Override
	public void put(byte[] a)
	{
		putComma();
		putBinary(a, a.length);
		commaNeeded = true;
	}

	@Override
	public void put(BigDecimal d)
	{
		putComma();

		try
		{
			// Succeeds for any whole number within long range whatever its scale, so 7.00 is
			// written as the integer 7 while 2.5 throws and takes the NUMERIC branch.
			long longValue = d.longValueExact();

			if (longValue < 0L)
				putNegativeInteger(-longValue);
			else
				putInteger(longValue);
		}
		catch (ArithmeticException e)
		{
			putTag(BinaryTags.NUMERIC);
			// Plain decimal text holds only digits, '-' and '.', so this always succeeds: 1.5
			// gives NUMERIC, SMALL_BINARY, 03, then the three characters.
			putAsciiString(d.toPlainString());
		}

		commaNeeded = true;
	}

	@Override
	public void put(BigInteger i)
	{
		// The range check runs before putComma, so a rejected value leaves the stream unchanged.
		if (i.compareTo(ULONG_MAX) > 0 || i.compareTo(LONG_MIN) < 0)
			throw new IllegalArgumentException();

		putComma();
		long longValue = i.longValue();

		if (i.compareTo(BigInteger.ZERO) > 0)
		{
			// longValue keeps the low 64 bits, so a value above Long.MAX_VALUE turns negative here
			// and is written as INTEGER64 with its unsigned bits; 2^63 gives seven 00 bytes and
			// then 80.
			if (longValue < 0L)
			{
				putTag(BinaryTags.INTEGER64);
				emitLong(longValue);
			}
			else
				putInteger(longValue);
		}
		else
			putNegativeInteger(-longValue);

		commaNeeded = true;
	}

	@Override
	public void put(IListStreamObject object)
	{
		putComma();

		// putComma has cleared commaNeeded, so the object's first value follows this element's
		// comma without a second one, and its further values get their commas as list values.
		object.writeAsBinary(this);

		commaNeeded = true;
	}

	@Override
	public void put(InputStream input)
	{
		// The content becomes a list of binary chunks; no comma precedes the first chunk, which
		// directly follows the begin. A 20000-byte input gives chunks of 16384 and 3616 bytes.
		putBeginOfList();

		if (fileBuffer == null)
			fileBuffer = new byte[FILE_BATCH_CHUNK_SIZE];

		int fileRead = FILE_BATCH_CHUNK_SIZE;

		while (fileRead == FILE_BATCH_CHUNK_SIZE)
		{
			putComma();

			try
			{
				fileRead = readFullBuffer(input);
			}
			catch (IOException e)
			{
				throw new ListStreamIoException(e);
			}

			// A read of nothing still writes an empty chunk: it ends an input whose length is an
			// exact multiple of 16384, or stands for an empty input.
			putBinary(fileBuffer, fileRead);
			commaNeeded = true;
		}

		putEndOfList();
	}

	@Override
	public void putBinFile(InputStream input)
	{

		putBeginOfList();

		if (fileBuffer == null)
			fileBuffer = new byte[FILE_BATCH_CHUNK_SIZE];

		// This leading 0 merges with the begin into the byte 0x41; the chunks then follow as in
		// put(InputStream), each with a comma.
		put(0);

		int fileRead = FILE_BATCH_CHUNK_SIZE;

		while (fileRead == FILE_BATCH_CHUNK_SIZE)
		{
			putComma();

			try
			{
				fileRead = readFullBuffer(input);
			}
			catch (IOException e)
			{
				throw new ListStreamIoException(e);
			}

			putBinary(fileBuffer, fileRead);
			commaNeeded = true;
		}

		putEndOfList();
	}

	@Override
	public void close()
	{
		if (closed)
			return;

		// Closed is set first so a failing close is not retried; every step still runs, and
		// failures are gathered as suppressed exceptions and thrown together.
		closed = true;
		ListStreamIoException ex = new ListStreamIoException(IMessages.INSTANCE.close_failed());

		try
		{
			// The final pending byte, usually the closing END_OF_LIST, exists only in outTag until
			// now.
			if (outTag != 0)
				emitByte(outTag);
		}
		catch (ListStreamIoException ioex)
		{
			ex.addSuppressed(ioex);
		}

		try
		{
			output.flush();
		}
		catch (IOException ioex)
		{
			ex.addSuppressed(ioex);
		}

		try
		{
			output.close();
		}
		catch (IOException e)
		{
			ex.addSuppressed(e);
		}

		if (ex.getSuppressed().length > 0)
			throw ex;
	}

	private int readFullBuffer(InputStream input) throws IOException
	{
		int position = 0;

		while (position < fileBuffer.length)
		{
			int readed = input.read(fileBuffer, position, fileBuffer.length - position);

			if (readed == -1)
				break;

			position += readed;
		}

		// Loops until the buffer is full or end of input, since one read may return fewer bytes.
		// Returns 0 when nothing was read.
		return position;
	}

	private void putComma()
	{
		if (commaNeeded)
		{
			// A pending END_OF_LIST alone takes the comma into its byte: a list end followed by
			// the value 5 becomes 0xA6 (0x20 | 0x80 | TAG5 0x06).
			if ((outTag & (BinaryTags.COMMA | BinaryTags.BEGIN_OF_LIST | BinaryTags.TAG_MASK)) != 0)
			{
				emitByte(outTag);
				outTag = 0;
			}

			outTag = outTag | BinaryTags.COMMA;
			commaNeeded = false;
		}
	}

	private void putTag(int tag)
	{
		putTag(tag, true);
	}

	private void putTag(int tag, boolean finish)
	{
		// Pending flags merge into this tag, and only an earlier type tag forces a separate byte.
		// With finish false the caller must emit outTag and reset it to 0.
		if ((outTag & BinaryTags.TAG_MASK) != 0)
		{
			emitByte(outTag);
			outTag = 0;
		}

		if (finish)
		{
			outTag = outTag | tag;
			emitByte(outTag);
			outTag = 0;
		}
		else
			outTag = outTag | tag;
	}

	/*
	 * Целое неотрицательное значение: 0..9 записываются отдельными тегами,
	 * остальные - тегом и 1, 2, 4 или 8 байтами (беззнаковое, младший байт первым).
	 */
	private void putInteger(long value)
	{
		// 7 is the lone byte 0x08; 1000 is INTEGER16 0x0D followed by E8 03.
		if (value < 10L)
		{
			int tag = TAGS_FOR_DIGITS[(int)value];
			putTag(tag);
		}
		else if (value <= UBYTE_MAX)
		{
			putTag(BinaryTags.INTEGER8, false);
			emitByte(outTag);
			emitByte((int)value);
			outTag = 0;
		}
		else if (value <= USHORT_MAX)
		{
			putTag(BinaryTags.INTEGER16, false);
			emitByte(outTag);
			emitShort((int)value);
			outTag = 0;
		}
		else if (value <= UINT_MAX)
		{
			putTag(BinaryTags.INTEGER32);
			emitInteger((int)value);
		}
		else
		{
			putTag(BinaryTags.INTEGER64);
			emitLong(value);
		}
	}

	private void putNegativeInteger(long value)
	{
		// The argument is the magnitude; for example -300 is written as NEGATIVE_INTEGER16, then
		// 2C 01. It is compared unsigned: the magnitude of Long.MIN_VALUE overflows to a negative
		// long whose 64 bits, read as unsigned, are 2^63.
		if (Long.compareUnsigned(value, UBYTE_MAX) <= 0)
		{
			putTag(BinaryTags.NEGATIVE_INTEGER8, false);
			emitByte(outTag);
			emitByte((int)value);
			outTag = 0;
		}
		else if (Long.compareUnsigned(value, USHORT_MAX) <= 0)
		{
			putTag(BinaryTags.NEGATIVE_INTEGER16, false);
			emitByte(outTag);
			emitShort((int)value);
			outTag = 0;
		}
		else if (Long.compareUnsigned(value, UINT_MAX) <= 0)
		{
			putTag(BinaryTags.NEGATIVE_INTEGER32);
			emitInteger((int)value);
		}
		else
		{
			putTag(BinaryTags.NEGATIVE_INTEGER64);
			emitLong(value);
		}
	}

	/*
	 * Строка: длина пишется в 1 байт (до 255 символов), 2 байта (до 65535
	 * символов) или 8 байт, затем символы в UTF-16LE. Строки из символов
	 * не выше 0xFF пишутся побайтно как двоичные данные.
	 */
	private void putString(String s)
	{
		if (s.length() == 0)
			putTag(BinaryTags.TAG0);
		else if ((s.length() == 1) && (s.charAt(0) <= UBYTE_MAX))
		{
			// A one-character string is encoded like its code as an integer: "A" gives 0B 41, the
			// same bytes as put(65).
			putTag(BinaryTags.INTEGER8, false);
			emitByte(outTag);
			emitByte(s.charAt(0));
			outTag = 0;
		}
		else if (!putAsciiString(s))
		{
			// The length counts UTF-16 units, so the payload has twice that many bytes: a
			// six-letter Cyrillic word gives SMALL_STRING, 06, then 12 bytes.
			if (s.length() <= UBYTE_MAX)
			{
				putTag(BinaryTags.SMALL_STRING);
				emitByte(s.length());
				emitCharBuffer(s);
			}
			else if (s.length() <= USHORT_MAX)
			{
				putTag(BinaryTags.SHORT_STRING);
				emitShort(s.length());
				emitCharBuffer(s);
			}
			else
			{
				putTag(BinaryTags.STRING);
				emitLong(s.length());
				emitCharBuffer(s);
			}
		}
	}

	private boolean putAsciiString(String s)
	{
		// All characters are checked before any byte is written, so false leaves the stream
		// untouched for the UTF-16 fallback.
		for (int idx = 0; idx < s.length(); idx++)
		{
			if (s.charAt(idx) > UBYTE_MAX)
				return false;
		}

		if (s.length() == 0)
			putTag(BinaryTags.TAG0);
		else if (s.length() == 1)
		{
			putTag(BinaryTags.INTEGER8, false);
			emitByte(outTag);
			emitByte(s.charAt(0));
			outTag = 0;
		}
		else if (s.length() <= UBYTE_MAX)
		{
			putTag(BinaryTags.SMALL_BINARY);
			emitByte(s.length());
			emitAsciiBuffer(s);
		}
		else if (s.length() <= USHORT_MAX)
		{
			putTag(BinaryTags.SHORT_BINARY);
			emitShort(s.length());
			emitAsciiBuffer(s);
		}
		else
		{
			putTag(BinaryTags.BINARY);
			emitLong(s.length());
			emitAsciiBuffer(s);
		}

		return true;
	}

	/*
	 * Двоичные данные: размер пишется в 1 байт (до 255 байт), 2 байта
	 * (до 65535 байт) или 8 байт, затем сами данные.
	 */
	private void putBinary(byte[] buffer, int length)
	{
		// A 300-byte array gives SHORT_BINARY, 2C 01, then the data; a single byte is written as
		// INTEGER8 like a small integer.
		if (length == 0)
			putTag(BinaryTags.TAG0);
		else if (length == 1)
		{
			putTag(BinaryTags.INTEGER8, false);
			emitByte(outTag);
			emitByte(buffer[0]);
			outTag = 0;
		}
		else if (length <= UBYTE_MAX)
		{
			putTag(BinaryTags.SMALL_BINARY);
			emitByte(length);
			emitBinaryBuffer(buffer, length);
		}
		else if (length <= USHORT_MAX)
		{
			putTag(BinaryTags.SHORT_BINARY);
			emitShort(length);
			emitBinaryBuffer(buffer, length);
		}
		else
		{
			putTag(BinaryTags.BINARY);
			emitLong(length);
			emitBinaryBuffer(buffer, length);
		}
	}

	private void emitByte(int theByte)
	{
		try
		{
			output.write(theByte);
		}
		catch (IOException e)
		{
			throw new ListStreamIoException(e);
		}
	}

	private void emitShort(int value)
	{
		try
		{
			// Low byte first, as in every multi-byte number here; OutputStream.write keeps only
			// the low eight bits of each call.
			output.write(value);
			value >>= 8;
			output.write(value);
		}
		catch (IOException e)
		{
			throw new ListStreamIoException(e);
		}
	}

	private void emitInteger(int value)
	{
		try
		{
			output.write(value);
			value >>= 8;
			output.write(value);
			value >>= 8;
			output.write(value);
			value >>>= 8;
			output.write(value);
		}
		catch (IOException e)
		{
			throw new ListStreamIoException(e);
		}
	}

	private void emitLong(long value)
	{
		int loPart = (int)value;
		int hiPart = (int)(value >> 32);

		emitInteger(loPart);
		emitInteger(hiPart);
	}

	private void emitBinaryBuffer(byte buffer[], int length)
	{
		try
		{
			output.write(buffer, 0, length);
		}
		catch (IOException e)
		{
			throw new ListStreamIoException(e);
		}
	}

	private void emitAsciiBuffer(String s)
	{
		int length = s.length();
		byte[] buffer = new byte[length];

		// Each char keeps its low eight bits; callers have already checked that all are at most
		// 0xFF.
		for (int i = 0; i < length; i++)
			buffer[i] = (byte)s.charAt(i);

		emitBinaryBuffer(buffer, length);
	}

	private void emitCharBuffer(String s)
	{
		byte[] buffer = s.getBytes(StandardCharsets.UTF_16LE);

		emitBinaryBuffer(buffer, buffer.length);
	}
}
