/*
 * Decodes a tagged binary list stream into Java values: each value starts with a tag byte whose
 * kind (constants from BinaryTags) fixes the size and meaning of the payload that follows. Each
 * public get method refuses to run while a returned file stream is open, consumes a pending comma
 * through skipComma, decodes one value with a private read helper, and then sets commaNeeded so
 * the next read expects a comma. readTag and peekTag share currentTag, so comma, begin-of-list and
 * end-of-list flag bits packed into one byte come out one at a time before the value tag.
 * Multi-byte numbers are little-endian. getFile and getBinFile copy a list of binary chunks into a
 * FileBackedOutputStream, hand back a TempFileStream, and block all reads until closeCalled runs.
 */
package com._1c.v8.core.streams.binary;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;
import com._1c.v8.core.Uuids;
import com._1c.v8.core.streams.api.FileBackedOutputStream;
import com._1c.v8.core.streams.api.IListInStream;
import com._1c.v8.core.streams.api.IListStreamObject;
import com._1c.v8.core.streams.api.ListStreamFileNotClosedException;
import com._1c.v8.core.streams.api.ListStreamFormatException;
import com._1c.v8.core.streams.api.ListStreamIoException;
import com.google.common.io.Closeables;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.UUID;

/**
 * Represents binary implementation of <code>IListInStream</code>.
 * This class is not thread safe.
 *
 */
public class BinaryInStream implements IListInStream, ICloseNotifier {
	/**
	 * Length of a binary UUID payload; also sizes the shared scratch buffer, which raw reads of 1,
	 * 2 and 4 bytes reuse.
	 */
	private static final int UUID_SIZE = 16;
	/**
	 * Threshold handed to each FileBackedOutputStream that getFile and getBinFile create.
	 */
	private static final int MEMORY_FILE_LIMIT = 16 * 1024;
	/**
	 * Size of the reusable getFile buffer and of the chunks in rawReadBinary; in getFile, a chunk
	 * shorter than this ends the file.
	 */
	private static final int FILE_BATCH_SIZE = 16 * 1024;
	private static final int STRING_CHUNK_SIZE = 16 * 1024;
	/**
	 * Upper bound of 2^30 bytes per skipBytes call when skipping long payloads, which keeps each
	 * chunk inside an int.
	 */
	private static final int SKIP_CHUNK_LENGTH = 1 << 30;

	/**
	 * Greater than Long.MAX_VALUE. Used for big integers.
	 */
	private static final BigInteger ULONG_MAX = BigInteger.valueOf(Long.MAX_VALUE).add(BigInteger.valueOf(Long.MAX_VALUE)).add(BigInteger.ONE);
	/**
	 * Allocated on the first getFile call, reused by later calls, and dropped in close.
	 */
	private byte[] fileBuffer;
	private byte[] buffer = new byte[UUID_SIZE];
	private InputStream input;
	/**
	 * Counts the bytes consumed so far; it only feeds error messages, and it still grows when a
	 * read hits end of stream.
	 */
	private int inputPosition;
	/**
	 * Tag byte that is only partly consumed; 0 means nothing is pending and the next byte must be
	 * read.
	 */
	private int currentTag;
	/**
	 * True after a complete value or list; the next get must then find a comma first.
	 */
	private boolean commaNeeded;
	/**
	 * Set when getFile or getBinFile returns a stream and cleared by closeCalled; while it is true
	 * every read throws.
	 */
	private boolean streamNotClosed;

	/**
	 * Creates a new instance of <code>BinaryInStream</code>.
	 *
	 * @param input Stream to wrap.
	 */
	public BinaryInStream(InputStream input) {
		this.input = input;
		inputPosition = 0;
		commaNeeded = false;
	}

	@Override
	public boolean getComma() {
		checkWhetherStreamHasBeenClosed();
		// Only peeks, so the comma stays pending and commaNeeded is unchanged; the next get
		// consumes it through skipComma. getBinFile uses this as its "more elements" test.
		return peekTag() == BinaryTags.COMMA;
	}

	@Override
	public void getBeginOfList() {
		checkWhetherStreamHasBeenClosed();
		// Consumes a comma first, so a list can follow an earlier value just like a scalar can.
		skipComma();
		if (readTag() != BinaryTags.BEGIN_OF_LIST)
			throw new ListStreamFormatException(IMessagesList.Messages.begin_of_list_expected());
	}

	@Override
	public void getEndOfList() {
		checkWhetherStreamHasBeenClosed();
		// No comma is skipped here, so a comma directly before the end of a list reads as COMMA
		// and fails this check.
		if (readTag() != BinaryTags.END_OF_LIST)
			throw new ListStreamFormatException(IMessagesList.Messages.end_of_list_expected());
		// A closed list counts as one value, so anything after it must be separated by a comma.
		commaNeeded = true;
	}

	@Override
	public void skipListContent() {
		checkWhetherStreamHasBeenClosed();
		// Stops at the end of list or at the end of stream (0)
		for (int tag = peekTag(); tag != BinaryTags.END_OF_LIST && tag != 0; tag = peekTag()) {
			// Consumes the tag that was peeked; when one byte holds several flags, each loop pass
			// takes one, for example COMMA first and then the value tag.
			tag = readTag();
			switch (tag) {
			case BinaryTags.TAG0:
			case BinaryTags.TAG1:
			case BinaryTags.TAG2:
			case BinaryTags.TAG3:
			case BinaryTags.TAG4:
			case BinaryTags.TAG5:
			case BinaryTags.TAG6:
			case BinaryTags.TAG7:
			case BinaryTags.TAG8:
			case BinaryTags.TAG9:
			// TAG0..TAG9 carry their value inside the tag byte and COMMA is structural, so there is no
			// payload to skip.
			case BinaryTags.COMMA:
				break;
			// These tags store only a magnitude byte, so both signs skip the same payload.
			case BinaryTags.INTEGER8:
			case BinaryTags.NEGATIVE_INTEGER8:
				skipBytes(1);
				break;
			case BinaryTags.INTEGER16:
			case BinaryTags.NEGATIVE_INTEGER16:
				skipBytes(2);
				break;
			case BinaryTags.INTEGER32:
			case BinaryTags.NEGATIVE_INTEGER32:
			case BinaryTags.FLOAT:
				skipBytes(4);
				break;
			case BinaryTags.INTEGER64:
			case BinaryTags.NEGATIVE_INTEGER64:
				skipBytes(8);
				break;
			case BinaryTags.DOUBLE:
				skipBytes(8);
				break;
			case BinaryTags.UUID:
				skipBytes(UUID_SIZE);
				break;
			// NUMERIC is followed by its own binary-tagged ASCII string, which reads its own tag
			// and length.
			case BinaryTags.NUMERIC:
				skipBigDecimal();
				break;
			case BinaryTags.SMALL_STRING:
				skipByteLengthString();
				break;
			case BinaryTags.SHORT_STRING:
				// String lengths count UTF-16 code units, so the payload is twice the length in
				// bytes; for example a SHORT_STRING length of 5 skips 10 bytes.
				skipShortLengthString();
				break;
			case BinaryTags.STRING:
				skipLongLengthString();
				break;
			case BinaryTags.SMALL_BINARY:
				skipByteLengthBinary();
				break;
			case BinaryTags.SHORT_BINARY:
				skipShortLengthBinary();
				break;
			case BinaryTags.BINARY:
				skipLongLengthBinary();
				break;
			case BinaryTags.BEGIN_OF_LIST:
				// The recursive call stops at the inner END_OF_LIST, and getEndOfList consumes
				// that tag so this loop continues with the outer list.
				skipListContent();
				getEndOfList();
				break;
			default:
				// The reported position is the byte just after the unknown tag.
				throw new ListStreamFormatException(IMessagesList.Messages.unknown_tag(tag, inputPosition));
			}
		}
	}

	@Override
	public boolean getBoolean() {
		checkWhetherStreamHasBeenClosed();
		skipComma();
		boolean ret = readBoolean();
		commaNeeded = true;
		return ret;
	}

	@Override
	public byte getByte() {
		checkWhetherStreamHasBeenClosed();
		skipComma();
		// readInteger widens every integer encoding to long, and the range check then narrows it;
		// for example INTEGER16 with 200 fails, while NEGATIVE_INTEGER8 with 128 gives -128 and
		// passes.
		long v = readInteger();
		if (v > Byte.MAX_VALUE || v < Byte.MIN_VALUE)
			throw new ListStreamFormatException(IMessagesList.Messages.byte_expected(inputPosition));
		commaNeeded = true;
		return (byte) v;
	}

	@Override
	public short getShort() {
		checkWhetherStreamHasBeenClosed();
		skipComma();
		long v = readInteger();
		if (v > Short.MAX_VALUE || v < Short.MIN_VALUE)
			throw new ListStreamFormatException(IMessagesList.Messages.short_expected(inputPosition));
		commaNeeded = true;
		return (short) v;
	}

	@Override
	public int getInt() {
		checkWhetherStreamHasBeenClosed();
		skipComma();
		long v = readInteger();
		if (v > Integer.MAX_VALUE || v < Integer.MIN_VALUE)
			throw new ListStreamFormatException(IMessagesList.Messages.integer_expected(inputPosition));
		commaNeeded = true;
		return (int) v;
	}

	@Override
	public long getLong() {
		checkWhetherStreamHasBeenClosed();
		skipComma();
		// An INTEGER64 payload with its top bit set comes back negative here; getBigInteger reads
		// the same bits as an unsigned value.
		long ret = readInteger();
		commaNeeded = true;
		return ret;
	}

	@Override
	public float getFloat() {
		checkWhetherStreamHasBeenClosed();
		skipComma();
		// Requires the FLOAT tag exactly; an integer-tagged value is not converted.
		float ret = readFloat();
		commaNeeded = true;
		return ret;
	}

	@Override
	public double getDouble() {
		checkWhetherStreamHasBeenClosed();
		skipComma();
		double ret = readDouble();
		commaNeeded = true;
		return ret;
	}

	@Override
	public String getString() {
		checkWhetherStreamHasBeenClosed();
		skipComma();
		String ret = readString();
		commaNeeded = true;
		return ret;
	}

	@Override
	public byte[] getBytes() {
		checkWhetherStreamHasBeenClosed();
		skipComma();
		byte[] ret = readBinary();
		commaNeeded = true;
		return ret;
	}

	@Override
	public UUID getUuid() {
		checkWhetherStreamHasBeenClosed();
		skipComma();
		// TAG0 stands for the all-zero UUID, with no payload.
		UUID ret = readUuid();
		commaNeeded = true;
		return ret;
	}

	@Override
	public BigDecimal getBigDecimal() {
		checkWhetherStreamHasBeenClosed();
		skipComma();
		// A NUMERIC tag yields the decimal written in the stream, for example "12.50" gives scale
		// 2; any integer tag gives a scale-0 value.
		BigDecimal ret = readBigDecimal();
		commaNeeded = true;
		return ret;
	}

	@Override
	public BigInteger getBigInteger() {
		checkWhetherStreamHasBeenClosed();
		skipComma();
		BigInteger ret = readBigInteger();
		commaNeeded = true;
		return ret;
	}

	@Override
	public IListStreamObject getObject(IListStreamObject obj) {
		checkWhetherStreamHasBeenClosed();
		skipComma();
		// The object reads its own fields through this stream as comma-separated values, and
		// afterwards the object counts as one value, so the next read expects a comma.
		obj.readFromBinary(this);
		commaNeeded = true;
		return obj;
	}

	// -----------------------------------------------------------------------
	// Files
	// -----------------------------------------------------------------------

	@Override
	public InputStream getFile() {
		checkWhetherStreamHasBeenClosed();
		// The file is a list of binary chunks, opened here and closed by getEndOfList after the
		// loop.
		getBeginOfList();
		if (fileBuffer == null)
			fileBuffer = new byte[FILE_BATCH_SIZE];
		try (FileBackedOutputStream backend = new FileBackedOutputStream(MEMORY_FILE_LIMIT)) {
			try {
				int count = FILE_BATCH_SIZE;
				// Keeps reading while each chunk fills the buffer exactly; chunks of 16384, 16384
				// and 100 bytes give three passes and 32868 bytes. A file whose size is a multiple
				// of 16384 therefore needs a final empty chunk.
				while (count == FILE_BATCH_SIZE) {
					skipComma();
					// readBinary calls skipComma again, which does nothing because commaNeeded was
					// just cleared.
					count = readBinary(fileBuffer, FILE_BATCH_SIZE);
					backend.write(fileBuffer, 0, count);
					commaNeeded = true;
				}
				getEndOfList();
				InputStream result = new TempFileStream(backend, this);
				// From here on every get throws until the returned stream is closed and
				// closeCalled runs.
				streamNotClosed = true;
				return result;
			} catch (IOException | RuntimeException ex) {
				// On failure the backing output is closed with IOExceptions swallowed and its file
				// deleted before the original exception is rethrown.
				Closeables.close(backend, true);
				backend.deleteFile();
				throw ex;
			}
		} catch (IOException ex) {
			// IOExceptions, including those from the try-with-resources close, become unchecked
			// ListStreamIoException.
			throw new ListStreamIoException(ex);
		}
	}

	@Override
	public InputStream getBinFile() {
		checkWhetherStreamHasBeenClosed();
		getBeginOfList();
		// The list opens with an integer that is read and discarded so the following comma lines
		// up for the chunk loop.
		getInt(); // Unused value.
		try (FileBackedOutputStream backend = new FileBackedOutputStream(MEMORY_FILE_LIMIT)) {
			try {
				// After getInt commaNeeded is true, so each peeked comma is consumed by getBytes;
				// chunks may be of any length, unlike in getFile.
				while (getComma()) {
					byte[] chunk = getBytes();
					backend.write(chunk);
				}
				getEndOfList();
				InputStream result = new TempFileStream(backend, this);
				streamNotClosed = true;
				return result;
			} catch (IOException | RuntimeException ex) {
				Closeables.close(backend, true);
				backend.deleteFile();
				throw ex;
			}
		} catch (IOException ex) {
			throw new ListStreamIoException(ex);
		}
	}

	@Override
	public void close() {
		try {
			// The wrapped input is closed first, so it ends up closed even when the check below
			// throws for a file stream that is still open.
			input.close();
		} catch (IOException exc) {
			throw new ListStreamIoException(exc);
		}

		fileBuffer = null;
		checkWhetherStreamHasBeenClosed();
	}

	@Override
	public void closeCalled() {
		// Clears the flag that getFile and getBinFile set, which lets reads resume.
		streamNotClosed = false;
	}

	private void checkWhetherStreamHasBeenClosed() {
		if (streamNotClosed) {
			throw new ListStreamFileNotClosedException(IMessagesList.Messages.inner_stream_not_closed());
		}
	}

	private int readTag() {
		// A nonzero currentTag still holds flag or value bits from an earlier byte, so no new byte
		// is read.
		if (currentTag == 0)
			currentTag = readNextByte();
		// Flags for end of list (0x20), comma (0x80) and begin of list (0x40) may be combined with a value tag
		if ((currentTag & BinaryTags.END_OF_LIST) != 0) {
			currentTag &= ~BinaryTags.END_OF_LIST;
			return BinaryTags.END_OF_LIST;
		}
		if ((currentTag & BinaryTags.COMMA) != 0) {
			currentTag &= ~BinaryTags.COMMA;
			return BinaryTags.COMMA;
		}
		if ((currentTag & BinaryTags.BEGIN_OF_LIST) != 0) {
			currentTag &= ~BinaryTags.BEGIN_OF_LIST;
			return BinaryTags.BEGIN_OF_LIST;
		}
		// With every flag bit cleared, what is left is the value tag; resetting currentTag makes
		// the next call read a fresh byte.
		int tag = currentTag;
		currentTag = 0;
		return tag;
	}

	private int peekTag() {
		if (currentTag == 0)
			currentTag = readNextByte();
		// Same priority as readTag, END_OF_LIST then COMMA then BEGIN_OF_LIST, but currentTag is
		// left intact, so the next readTag returns the same tag.
		if ((currentTag & BinaryTags.END_OF_LIST) != 0)
			return BinaryTags.END_OF_LIST;
		if ((currentTag & BinaryTags.COMMA) != 0)
			return BinaryTags.COMMA;
		if ((currentTag & BinaryTags.BEGIN_OF_LIST) != 0)
			return BinaryTags.BEGIN_OF_LIST;
		return currentTag;
	}

	private int readNextByte() {
		int ret;
		try {
			ret = input.read();
			inputPosition++;
		} catch (IOException e) {
			throw new ListStreamIoException(e);
		}
		// End of stream turns into tag 0, which skipListContent treats as a stop and the typed
		// readers reject as an unknown tag.
		if (ret == -1)
			ret = 0;
		return ret;
	}

	/**
	 * A comma is consumed only after a value was read (commaNeeded), also between the values a
	 * nested object reads; any other tag in that position is a format error.
	 */
	private void skipComma() {
		if (commaNeeded) {
			// This can return a comma flag that shares its byte with the value tag, which then
			// stays in currentTag for the value reader.
			int tag = readTag();
			if (tag != BinaryTags.COMMA)
				throw new ListStreamFormatException(IMessagesList.Messages.unexpected_tag(tag, inputPosition));
			commaNeeded = false;
		}
	}

	private byte rawReadByte() {
		rawReadIntoBuffer(1);
		return buffer[0];
	}

	private short rawReadShort() {
		rawReadIntoBuffer(2);
		// Little-endian: bytes 0x34, 0x12 give 0x1234. The sum wraps in a short, so 0xFF, 0xFF
		// gives -1, and callers mask with 0xFFFF to get 65535.
		short ret = (short) (buffer[0] & 0xFF);
		ret += (buffer[1] & 0xFF) << 8;
		return ret;
	}

	private int rawReadInteger() {
		rawReadIntoBuffer(4);
		// Each byte is masked so its sign bit does not spread into the higher bits.
		int ret = buffer[0] & 0xFF;
		ret += (buffer[1] & 0xFF) << 8;
		ret += (buffer[2] & 0xFF) << 16;
		ret += (buffer[3] & 0xFF) << 24;
		return ret;
	}

	private long rawReadLong() {
		int loPart = rawReadInteger();
		int hiPart = rawReadInteger();

		// Masking the low half stops its sign bit from spreading; otherwise a low word of -1 would
		// take 1 from the high part.
		long ret = (loPart & 0x00000000FFFFFFFFL);
		ret += (long) hiPart << 32;

		return ret;
	}

	private int rawReadLongAndReturnInt() {
		long value = rawReadLong();
		// A 64-bit length with its top bit set is negative here, so lengths are limited to 0
		// through Integer.MAX_VALUE.
		if (value > Integer.MAX_VALUE || value < 0)
			throw new ListStreamFormatException(IMessagesList.Messages.unexpected_data_size());
		return (int) value;
	}

	private boolean readBoolean() {
		boolean ret;
		int tag = readTag();
		// Booleans use the inline value tags; any other tag, integer tags included, is a format
		// error.
		if (tag == BinaryTags.TAG0)
			ret = false;
		else if (tag == BinaryTags.TAG1)
			ret = true;
		else
			throw new ListStreamFormatException(IMessagesList.Messages.boolean_expected(inputPosition));
		return ret;
	}

	private float readFloat() {
		int tag = readTag();
		if (tag != BinaryTags.FLOAT)
			throw new ListStreamFormatException(IMessagesList.Messages.float_expected(inputPosition));
		return Float.intBitsToFloat(rawReadInteger());
	}

	private double readDouble() {
		int tag = readTag();
		if (tag != BinaryTags.DOUBLE)
			throw new ListStreamFormatException(IMessagesList.Messages.double_expected(inputPosition));
		return Double.longBitsToDouble(rawReadLong());
	}

	private UUID readUuid() {
		UUID ret;
		final int tag = readTag();
		if (tag == BinaryTags.TAG0) {
			ret = new UUID(0, 0);
		} else if (tag == BinaryTags.UUID) {
			// Reads into a new array instead of the shared buffer; Uuids.fromBinary decides how
			// the 16 bytes map to the UUID.
			byte[] uuidBytes = new byte[UUID_SIZE];
			try {
				int count = rawReadInput(uuidBytes, 0, uuidBytes.length);
				inputPosition += count;
				if (count != uuidBytes.length)
					throw new ListStreamFormatException(IMessagesList.Messages.unexpected_data_size());
			} catch (IOException e) {
				throw new ListStreamIoException(e);
			}
			ret = Uuids.fromBinary(uuidBytes);
		} else {
			throw new ListStreamFormatException(IMessagesList.Messages.unexpected_tag(tag, inputPosition));
		}
		return ret;
	}

	private BigDecimal readBigDecimal() {
		BigDecimal ret;
		// Values small enough for an integer tag are stored as integers; only NUMERIC carries a
		// decimal written as an ASCII string.
		if (peekTag() == BinaryTags.NUMERIC) {
			readTag();
			ret = new BigDecimal(readAsciiString());
		} else {
			ret = new BigDecimal(readInteger());
		}
		return ret;
	}

	private void rawReadIntoBuffer(int bytes) {
		int read;
		try {
			// bytes must not exceed the 16-byte scratch buffer; the callers use 1, 2 and 4.
			read = rawReadInput(buffer, 0, bytes);
			inputPosition += bytes;
		} catch (IOException e) {
			throw new ListStreamIoException(e);
		}
		if (read != bytes) {
			throw new ListStreamFormatException(IMessagesList.Messages.unexpected_data_size());
		}
	}

	private int rawReadInput(byte[] buffer, int ofs, int bytes) throws IOException {
		int read = 0, left = bytes;
		// InputStream.read may return fewer bytes than asked, so the loop continues until all are
		// read; end of stream throws instead of returning a short count.
		while (read < bytes) {
			int cur = input.read(buffer, ofs + read, left);
			if (cur == -1)
				throw new ListStreamFormatException(IMessagesList.Messages.unexpected_end_of_stream());
			read += cur;
			left -= cur;
		}
		return read;
	}

	private void skipBytes(int bytes) {
		long skipped = 0;
		try {
			// InputStream.skip may skip fewer bytes than requested
			while (skipped < bytes) {
				long cur = input.skip(bytes - skipped);
				// A skip of zero or less ends the loop, and the shortfall is then reported as a
				// data-size error.
				if (cur <= 0)
					break;
				skipped += cur;
			}
			// Moves the position by the full request before the shortfall check, so the reported
			// position assumes success.
			inputPosition += bytes;
		} catch (IOException e) {
			throw new ListStreamIoException(e);
		}
		if (skipped != bytes) {
			throw new ListStreamFormatException(IMessagesList.Messages.unexpected_data_size());
		}
	}

	private void skipBigDecimal() {
		skipAsciiString();
	}

	private void skipAsciiString() {
		int tag = readTag();
		switch (tag) {
		case BinaryTags.SMALL_BINARY:
			skipByteLengthBinary();
			break;
		case BinaryTags.SHORT_BINARY:
			skipShortLengthBinary();
			break;
		case BinaryTags.BINARY:
			skipLongLengthBinary();
			break;
		default:
			throw new ListStreamFormatException(IMessagesList.Messages.unknown_tag(tag, inputPosition));
		}
	}

	private void skipByteLengthString() {
		// The length counts UTF-16 code units of two bytes each, so a length of 255 skips 510
		// bytes.
		int length = rawReadByte() & 0xFF;
		skipBytes(length * 2);
	}

	private void skipShortLengthString() {
		int length = rawReadShort() & 0xFFFF;
		skipBytes(length * 2);
	}

	private void skipLongLengthString() {
		long length = rawReadLong();
		// Skips in chunks of at most 2^29 units so chunkLength * 2 stays within int; a length of 3
		// * 2^30 takes six chunks.
		while (length > 0) {
			int chunkLength;
			if (length > SKIP_CHUNK_LENGTH / 2)
				chunkLength = SKIP_CHUNK_LENGTH / 2;
			else
				chunkLength = (int) length;
			skipBytes(chunkLength * 2);
			length -= chunkLength;
		}
	}

	private void skipByteLengthBinary() {
		int length = rawReadByte() & 0xFF;
		skipBytes(length);
	}

	private void skipShortLengthBinary() {
		int length = rawReadShort() & 0xFFFF;
		skipBytes(length);
	}

	private void skipLongLengthBinary() {
		long length = rawReadLong();
		// Splits into chunks of up to 2^30 bytes; a length of 2^31 + 5 skips 2^30, 2^30 and then
		// 5.
		while (length > 0) {
			int chunkLength;
			if (length > SKIP_CHUNK_LENGTH)
				chunkLength = SKIP_CHUNK_LENGTH;
			else
				chunkLength = (int) length;
			skipBytes(chunkLength);
			length -= chunkLength;
		}
	}

	private long readInteger() {
		long ret;
		int tag = readTag();
		switch (tag) {
		// TAG0..TAG9 encode the values 0..9 inline
		case BinaryTags.TAG0:
		case BinaryTags.TAG1:
		case BinaryTags.TAG2:
		case BinaryTags.TAG3:
		case BinaryTags.TAG4:
		case BinaryTags.TAG5:
		case BinaryTags.TAG6:
		case BinaryTags.TAG7:
		case BinaryTags.TAG8:
		case BinaryTags.TAG9:
			// Relies on TAG0 through TAG9 being consecutive, so TAG7 gives 7.
			ret = tag - BinaryTags.TAG0;
			break;
		case BinaryTags.INTEGER8:
			ret = (rawReadByte() & 0xFF);
			break;
		case BinaryTags.NEGATIVE_INTEGER8:
			// Negative tags carry the magnitude; NEGATIVE_INTEGER8 with byte 0x05 gives -5, and
			// 0xFF gives -255.
			ret = -(rawReadByte() & 0xFF);
			break;
		case BinaryTags.INTEGER16:
			ret = (rawReadShort() & 0xFFFF);
			break;
		case BinaryTags.NEGATIVE_INTEGER16:
			ret = -(rawReadShort() & 0xFFFF);
			break;
		case BinaryTags.INTEGER32:
			// Read as unsigned, so bytes FF FF FF FF give 4294967295 rather than -1, which getInt
			// then rejects as out of range.
			ret = (rawReadInteger() & 0xFFFFFFFFL);
			break;
		case BinaryTags.NEGATIVE_INTEGER32:
			ret = -(rawReadInteger() & 0xFFFFFFFFL);
			break;
		case BinaryTags.INTEGER64: // Could be greater than Long.MAX_VALUE
			ret = rawReadLong();
			break;
		case BinaryTags.NEGATIVE_INTEGER64: // Could be greater than Long.MAX_VALUE
			ret = -rawReadLong();
			break;
		default:
			throw new ListStreamFormatException(IMessagesList.Messages.unknown_tag(tag, inputPosition));
		}
		return ret;
	}

	private BigInteger readBigInteger() {
		long ret;
		BigInteger retBig = null;
		int tag = readTag();
		switch (tag) {
		case BinaryTags.TAG0:
		case BinaryTags.TAG1:
		case BinaryTags.TAG2:
		case BinaryTags.TAG3:
		case BinaryTags.TAG4:
		case BinaryTags.TAG5:
		case BinaryTags.TAG6:
		case BinaryTags.TAG7:
		case BinaryTags.TAG8:
		case BinaryTags.TAG9:
			ret = tag - BinaryTags.TAG0;
			break;
		case BinaryTags.INTEGER8:
			ret = (rawReadByte() & 0xFF);
			break;
		case BinaryTags.NEGATIVE_INTEGER8:
			ret = -(rawReadByte() & 0xFF);
			break;
		case BinaryTags.INTEGER16:
			ret = (rawReadShort() & 0xFFFF);
			break;
		case BinaryTags.NEGATIVE_INTEGER16:
			ret = -(rawReadShort() & 0xFFFF);
			break;
		case BinaryTags.INTEGER32:
			ret = (rawReadInteger() & 0xFFFFFFFFL);
			break;
		case BinaryTags.NEGATIVE_INTEGER32:
			ret = -(rawReadInteger() & 0xFFFFFFFFL);
			break;
		case BinaryTags.INTEGER64:
			ret = rawReadLong();
			if (ret < 0) {
				// ULONG_MAX is 2^64 - 1, so the AND gives the unsigned value of the 64 bits; -1
				// becomes 18446744073709551615.
				retBig = BigInteger.valueOf(ret).and(ULONG_MAX);
			}
			break;
		case BinaryTags.NEGATIVE_INTEGER64:
			ret = rawReadLong();
			// Same unsigned recovery as INTEGER64, then negated, so the result can be below
			// Long.MIN_VALUE.
			if (ret < 0) {
				retBig = BigInteger.valueOf(ret).and(ULONG_MAX).negate();
			}
			break;
		default:
			throw new ListStreamFormatException(IMessagesList.Messages.unknown_tag(tag, inputPosition));
		}

		if (retBig == null) {
			return BigInteger.valueOf(ret);
		}
		return retBig;
	}

	private String readString() {
		String ret;
		final int tag = readTag();
		switch (tag) {
		case BinaryTags.TAG0:
			// TAG0 stands for the empty string, with no payload.
			ret = ""; //$NON-NLS-1$
			break;
		case BinaryTags.INTEGER8:
			// INTEGER8 here is a single-byte character; the byte is masked, so values 0x80..0xFF
			// become chars U+0080..U+00FF.
			ret = String.valueOf((char) (rawReadByte() & 0xFF));
			break;
		case BinaryTags.SMALL_STRING:
			ret = readByteLengthString();
			break;
		case BinaryTags.SHORT_STRING:
			ret = readShortLengthString();
			break;
		case BinaryTags.STRING:
			ret = readLongLengthString();
			break;
		case BinaryTags.SMALL_BINARY:
			// Binary-tagged strings store one byte per character, each byte mapped to the char
			// with the same code from 0 to 255.
			ret = readByteLengthAsciiString();
			break;
		case BinaryTags.SHORT_BINARY:
			ret = readShortLengthAsciiString();
			break;
		case BinaryTags.BINARY:
			ret = readLongLengthAsciiString();
			break;
		default:
			throw new ListStreamFormatException(IMessagesList.Messages.unknown_tag(tag, inputPosition));
		}
		return ret;
	}

	private String readAsciiString() {
		String ret;
		final int tag = readTag();
		switch (tag) {
		case BinaryTags.SMALL_BINARY:
			ret = readByteLengthAsciiString();
			break;
		case BinaryTags.SHORT_BINARY:
			ret = readShortLengthAsciiString();
			break;
		case BinaryTags.BINARY:
			ret = readLongLengthAsciiString();
			break;
		default:
			throw new ListStreamFormatException(IMessagesList.Messages.unknown_tag(tag, inputPosition));
		}
		return ret;
	}

	private String readByteLengthAsciiString() {
		int length = rawReadByte() & 0xFF;
		return rawReadAsciiString(length);
	}

	private String readShortLengthAsciiString() {
		int length = rawReadShort() & 0xFFFF;
		return rawReadAsciiString(length);
	}

	private String readLongLengthAsciiString() {
		long length = rawReadLong();
		if (length > Integer.MAX_VALUE || length < 0)
			throw new ListStreamFormatException(IMessagesList.Messages.string_too_long());
		// The initial capacity is capped at 16384, so a large declared length does not reserve
		// memory before the data arrives; a length of 40000 reads chunks of 16384, 16384 and 7232.
		StringBuilder buf = new StringBuilder((int) Math.min(length, STRING_CHUNK_SIZE));
		while (length > 0) {
			int chunkLength;
			if (length > STRING_CHUNK_SIZE)
				chunkLength = STRING_CHUNK_SIZE;
			else
				chunkLength = (int) length;
			buf.append(rawReadAsciiString(chunkLength));
			length -= chunkLength;
		}
		return buf.toString();
	}

	private String rawReadAsciiString(int length) {
		byte[] bin = new byte[length];

		int read;
		try {
			read = rawReadInput(bin, 0, length);
			inputPosition += length;
		} catch (IOException e) {
			throw new ListStreamIoException(e);
		}
		if (read != length) {
			throw new ListStreamFormatException(IMessagesList.Messages.unexpected_end_of_stream());
		}

		StringBuilder buf = new StringBuilder(length);
		for (int i = 0; i < length; ++i) {
			// Masking keeps bytes 0x80 to 0xFF as chars U+0080 to U+00FF instead of negative
			// values.
			buf.append((char) (bin[i] & 0xFF));
		}
		return buf.toString();
	}

	private String readByteLengthString() {
		int length = rawReadByte() & 0xFF;
		return rawReadString(length);
	}

	private String readShortLengthString() {
		int length = rawReadShort() & 0xFFFF;
		return rawReadString(length);
	}

	private String readLongLengthString() {
		long length = rawReadLong();
		if (length > Integer.MAX_VALUE || length < 0)
			throw new ListStreamFormatException(IMessagesList.Messages.string_too_long());
		StringBuilder buf = new StringBuilder((int) Math.min(length, STRING_CHUNK_SIZE));
		while (length > 0) {
			int chunkLength;
			if (length > STRING_CHUNK_SIZE)
				chunkLength = STRING_CHUNK_SIZE;
			else
				chunkLength = (int) length;
			buf.append(rawReadString(chunkLength));
			length -= chunkLength;
		}
		return buf.toString();
	}

	private String rawReadString(int length) {
		// length counts UTF-16 code units, so twice that many bytes are read; a surrogate pair
		// arrives as two separate units.
		byte[] bin = new byte[length * 2];

		int read;
		try {
			read = rawReadInput(bin, 0, length * 2);
			inputPosition += length * 2;
		} catch (IOException e) {
			throw new ListStreamIoException(e);
		}
		if (read != length * 2) {
			throw new ListStreamFormatException(IMessagesList.Messages.unexpected_end_of_stream());
		}

		StringBuilder buf = new StringBuilder(length);
		for (int i = 0; i < length; ++i) {
			// Little-endian code unit: bytes 0x41, 0x00 give 'A'.
			buf.append((char) ((bin[i * 2] & 0xFF) + ((bin[i * 2 + 1] & 0xFF) << 8)));
		}
		return buf.toString();
	}

	private int readBinary(byte[] buffer, int length) {
		int chunkLength;
		// Calling skipComma here as well as in the caller is harmless, because the first call
		// clears commaNeeded.
		skipComma();
		int tag = readTag();
		switch (tag) {
		case BinaryTags.TAG0:
			chunkLength = 0;
			break;
		case BinaryTags.INTEGER8:
			// INTEGER8 here is a payload of exactly one byte, read by rawReadFileChunk below.
			chunkLength = 1;
			break;
		case BinaryTags.SMALL_BINARY:
			chunkLength = rawReadByte() & 0xFF;
			break;
		case BinaryTags.SHORT_BINARY:
			chunkLength = rawReadShort() & 0xFFFF;
			break;
		case BinaryTags.BINARY:
			chunkLength = rawReadLongAndReturnInt();
			break;
		default:
			throw new ListStreamFormatException(IMessagesList.Messages.unknown_tag(tag, inputPosition));
		}
		// The chunk must fit the caller's buffer; in getFile a 20000-byte chunk fails here because
		// the buffer holds 16384.
		if (chunkLength > length) {
			throw new ListStreamFormatException(IMessagesList.Messages.unexpected_data_size());
		}
		rawReadFileChunk(buffer, chunkLength);
		return chunkLength;
	}

	private byte[] readBinary() {
		int length;
		skipComma();
		int tag = readTag();
		switch (tag) {
		case BinaryTags.TAG0:
			length = 0;
			break;
		case BinaryTags.INTEGER8:
			length = 1;
			break;
		case BinaryTags.SMALL_BINARY:
			length = rawReadByte() & 0xFF;
			break;
		case BinaryTags.SHORT_BINARY:
			length = rawReadShort() & 0xFFFF;
			break;
		case BinaryTags.BINARY:
			length = rawReadLongAndReturnInt();
			break;
		default:
			throw new ListStreamFormatException(IMessagesList.Messages.unknown_tag(tag, inputPosition));
		}

		return rawReadBinary(length);
	}

	private byte[] rawReadBinary(int length) {
		// Payloads up to 16384 bytes are read straight into an exact-size array; larger ones grow
		// memory only as bytes arrive, so a truncated stream fails before a full array of the
		// declared size is allocated.
		if (length <= FILE_BATCH_SIZE) {
			byte ret[] = new byte[length];
			rawReadFileChunk(ret, length);
			return ret;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(FILE_BATCH_SIZE);
		byte[] chunk = new byte[FILE_BATCH_SIZE];
		int left = length;
		while (left > 0) {
			int chunkLength = Math.min(left, FILE_BATCH_SIZE);
			rawReadFileChunk(chunk, chunkLength);
			out.write(chunk, 0, chunkLength);
			left -= chunkLength;
		}
		return out.toByteArray();
	}

	private void rawReadFileChunk(byte[] buffer, int chunkLength) {
		int read;
		try {
			// Always fills from offset 0, overwriting the start of the buffer; callers use only
			// the first chunkLength bytes.
			read = rawReadInput(buffer, 0, chunkLength);
			inputPosition += chunkLength;
		} catch (IOException e) {
			throw new ListStreamIoException(e);
		}
		if (read != chunkLength) {
			throw new ListStreamFormatException(IMessagesList.Messages.unexpected_data_size());
		}
	}

	// -----------------------------------------------------------------------
	// Messages
	// -----------------------------------------------------------------------

	@Localizable
	interface IMessagesList {
		/**
		 * The shared proxy gives each message method its text; placeholders {0} and {1} take the
		 * method arguments in order, such as the tag and the position.
		 */
		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		@DefaultString("Begin of list expected.")
		String begin_of_list_expected();

		@DefaultString("End of list expected.")
		String end_of_list_expected();

		@DefaultString("Unknown tag \"{0}\" at position {1}.")
		String unknown_tag(int tag, int position);

		@DefaultString("Unexpected tag \"{0}\" at position {1}.")
		String unexpected_tag(int tag, int position);

		@DefaultString("Expected value of type \"boolean\" at position {0}.")
		String boolean_expected(int position);

		@DefaultString("Expected value of type \"byte\" at position {0}.")
		String byte_expected(int position);

		@DefaultString("Expected value of type \"short\" at position {0}.")
		String short_expected(int position);

		@DefaultString("Expected value of type \"integer\" at position {0}.")
		String integer_expected(int position);

		@DefaultString("Expected value of type \"float\" at position {0}.")
		String float_expected(int position);

		@DefaultString("Expected value of type \"double\" at position {0}.")
		String double_expected(int position);

		@DefaultString("The size of the data is not as expected.")
		String unexpected_data_size();

		@DefaultString("String too long.")
		String string_too_long();
		
		@DefaultString("Unexpected end of stream was found.")
		String unexpected_end_of_stream();

		@DefaultString("Inner stream must be closed before reading.")
		String inner_stream_not_closed();

	}

}
