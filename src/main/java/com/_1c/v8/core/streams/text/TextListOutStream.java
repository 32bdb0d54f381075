package com._1c.v8.core.streams.text;

import com._1c.v8.core.streams.api.IListOutStream;
import com._1c.v8.core.streams.api.IListStreamObject;
import com._1c.v8.core.streams.api.ListStreamIoException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.UUID;

/**
 * Writes the text list format read by TextListInStream: values separated by commas, nested lists
 * on new lines, strings quoted, binary data in base64.
 */
public final class TextListOutStream
    implements IListOutStream, AutoCloseable {

	/**
	 * List token
	 */
	private static final char BEGIN_OF_LIST = '{';

	/**
	 * List token
	 */
	private static final char END_OF_LIST = '}';

	/**
	 * List token
	 */
	private static final char COMMA = ',';

	/**
	 * List token
	 */
	private static final char QUOTE = '"';

	/**
	 * List token
	 */
	private static final char BACKSLASH = '\\';

	/**
	 * List token
	 */
	private static final char TRUE = '1';

	/**
	 * List token
	 */
	private static final char FALSE = '0';

	private static final String BASE64_PREFIX = "#base64:";
	
	/**
	 * Number of hex digits in one escape sequence \XXXX.
	 */
	private static final int ESCAPE_DIGIT_COUNT = 4;
	
	@VisibleForTesting
	static final int STRING_BUFFER_SIZE = 1024;
	
	private static final int BASE64_PART_SIZE = 64;
	
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7',
		  '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	
	private final Writer writer;
	private final String lineSeparator;
	private final char[] charBuffer = new char[STRING_BUFFER_SIZE];
	
	private boolean needComma = false;
	/**
	 * Two consecutive closing braces are separated by a line break, so each nested list ends on
	 * its own line.
	 */
	private boolean lastEndOfList = false;
	/**
	 * Prevents a leading line break before the very first '{'.
	 */
	private boolean atTheBeginning = true;
	
	/**
	 * Конструктор потока выходных данных в текстовом списочном формате.
	 * 
	 * Разделителем строк будет системный разделитель строк.
	 * 
	 * @param writer Целевой поток данных
	 */
	public TextListOutStream(Writer writer) {
		// Base64 data is split into lines with this separator. The reader accepts only \r and \n
		// between chunks.
		this(writer, System.lineSeparator());
	}

	/**
	 * Конструктор потока выходных данных в текстовом списочном формате.
	 * 
	 * @param writer Целевой поток данных
	 * @param lineSeparator Символ перевода строки при разбиении бинарных данных
	 */
	public TextListOutStream(Writer writer, String lineSeparator) {
		Preconditions.checkArgument(writer != null, "writer must not be null");
		Preconditions.checkArgument(lineSeparator != null, "lineSeparator must not be null");
		this.writer = writer;
		this.lineSeparator = lineSeparator;
	}

	/**
	 * Добавить открывающую скобку списка.
	 */
	@Override
	public void putBeginOfList() {
		putComma();
		this.lastEndOfList = false;
		if (!atTheBeginning) {
			putNewLine();
		}
		write(BEGIN_OF_LIST);
		atTheBeginning = false;
	}

	/**
	 * Добавить закрывающую скобку списка.
	 */
	@Override
	public void putEndOfList() {
		if (lastEndOfList) {
			putNewLine();
		}
		write(END_OF_LIST);
		lastEndOfList = true;
		needComma = true;
	}

	/**
	 * Добавить булево значение.
	 * 
	 * @param b
	 *        булево значение
	 */
	@Override
	public void put(boolean b) {
		putComma();
		write(b ? TRUE : FALSE);
		prepareForNext();
	}

	/**
	 * Добавить byte.
	 * 
	 * @param b
	 *        byte
	 */
	@Override
	public void put(byte b) {
		putComma();
		write(Byte.toString(b));
		prepareForNext();
	}

	/**
	 * Добавить short.
	 * 
	 * @param s
	 *        short
	 */
	@Override
	public void put(short s) {
		putComma();
		write(Short.toString(s));
		prepareForNext();
	}

	/**
	 * Добавить int.
	 * 
	 * @param i
	 *        int
	 */
	@Override
	public void put(int i) {
		putComma();
		write(Integer.toString(i));
		prepareForNext();
	}

	/**
	 * Добавить long.
	 * 
	 * @param l
	 *        long
	 */
	@Override
	public void put(long l) {
		putComma();
		write(Long.toString(l));
		prepareForNext();
	}

	/**
	 * Добавить float.
	 * 
	 * @param f
	 *        float
	 */
	@Override
	public void put(float f) {
		putComma();
		write(Float.toString(f));
		prepareForNext();
	}

	/**
	 * Добавить double.
	 * 
	 * @param d
	 *        double
	 */
	@Override
	public void put(double d) {
		putComma();
		write(Double.toString(d));
		prepareForNext();
	}

	/**
	 * Добавить строку.
	 * 
	 * @param s
	 *            строка
	 */
	@Override
	public void put(String s) {
		Preconditions.checkArgument(s != null, "s must not be null");
		putComma();
		writeQuoted(s);
		prepareForNext();
	}

	/**
	 * Добавить массив байт.
	 * 
	 * Массив будет обработан как бинарное поле и может занимать несколько
	 * линий.
	 * 
	 * @param bytes
	 *            массив байт
	 */
	@Override
	public void put(byte[] bytes) {
		Preconditions.checkArgument(bytes != null, "s must not be null");
		putComma();
		write(bytes);
		prepareForNext();
	}

	/**
	 * Добавить UUID
	 * 
	 * @param id
	 *            UUID
	 */
	@Override
	public void put(UUID id) {
		Preconditions.checkArgument(id != null, "id must not be null");
		putComma();
		write(id.toString());
		prepareForNext();
	}

	/**
	 * Добавить число с плавающей точкой произвольного размера
	 * 
	 * @param d
	 *            число с плавающей точкой произвольного размера
	 */
	@Override
	public void put(BigDecimal d) {
		Preconditions.checkArgument(d != null, "d must not be null");
		putComma();
		write(d.toString());
		prepareForNext();
	}

	/**
	 * Добавить целое число произвольного размера
	 * 
	 * @param i
	 *            целое число произвольного размера
	 */
	@Override
	public void put(BigInteger i) {
		Preconditions.checkArgument(i != null, "i must not be null");
		putComma();
		write(i.toString());
		prepareForNext();
	}

	/**
	 * Добавить сериализуемый объект
	 * 
	 * @param obj
	 *            сериализуемый объект
	 */
	@Override
	public void put(IListStreamObject obj) {
		Preconditions.checkArgument(obj != null, "obj must not be null");
		putComma();
		obj.writeAsText(writer);
		prepareForNext();
	}

	/**
	 * Добавить бинарный файл.
	 * 
	 * Файл будет обработан как бинарное поле и может занимать несколько линий.
	 * 
	 * @param stream
	 *            бинарный файл
	 */
	@Override
	public void put(InputStream stream) {
		Preconditions.checkArgument(stream != null, "stream must not be null");
		putComma();
		write(stream);
		prepareForNext();
	}

	/**
	 * Добавить целый бинарный файл.
	 * 
	 * @param in
	 *            бинарный файл
	 */
	@Override
	public void putBinFile(InputStream in) {
		Preconditions.checkArgument(in != null, "in must not be null");
		putBeginOfList();
		write(BASE64_PREFIX);
		write(in);
		putEndOfList();
	}

	/**
	 * Закрыть выходной поток
	 * 
	 * @throws ListStreamIoException
	 *             поток не может быть закрыт
	 */
	@Override
	public void close() {
		try {
			writer.close();
		} catch (IOException e) {
			throw new ListStreamIoException(e);
		}
	}

	private static boolean isAllowedChar(char ch) {
		// Surrogate halves are written as hex escapes, so a supplementary character becomes two
		// "\XXXX escapes.
		return !Character.isSurrogate(ch);
	}

	/**
	 * Writes ch as len lowercase hex digits, right-aligned and zero-padded. For example ch 0x3F
	 * with len 4 gives "003f".
	 */
	static void encodeBase16(char ch, char[] cbuf, int offset, int len) {
		int charPos = offset + len;
		Preconditions.checkArgument(cbuf.length >= charPos, "char buffer overflow");

		int code = ch;
		do {
		    cbuf[--charPos] = HEX_DIGITS[code & 0xF];
		    code >>>= 4;
		} while (code != 0);
		
		while (charPos > offset) {
		    cbuf[--charPos] = HEX_DIGITS[0];
		}
	}

	private void prepareForNext() {
        needComma = true;
        lastEndOfList = false;
        atTheBeginning = false;
    }
    
    private void putComma() {
        if (needComma) {
            write(COMMA);
            needComma = false;
        }
    }
    
    private void putNewLine() {
        write(lineSeparator);
    }

	private void write(char ch) {
		try {
			this.writer.append(ch);
		} catch (IOException e) {
			throw new ListStreamIoException(e);
		}		
	}
	
	private void write(char[] cbuf, int offset, int len) {
		try {
			writer.write(cbuf, offset, len);
		} catch (IOException e) {
			throw new ListStreamIoException(e);
		}
	}
	
	private void write(String str) {
		try {
			writer.write(str);
		} catch (IOException e) {
			throw new ListStreamIoException(e);
		}
	}
	
	private void write(byte[] b) {
		BaseEncoding encoder = BaseEncoding.base64().withSeparator(this.lineSeparator, BASE64_PART_SIZE); 
		try {
			writer.write(encoder.encode(b));
		} catch (IOException e) {
			throw new ListStreamIoException(e);
		}
	}

	private void write(InputStream stream) {
		BaseEncoding encoder = BaseEncoding.base64().withSeparator(this.lineSeparator, BASE64_PART_SIZE); 
		// The wrapper keeps the encoding stream's close from closing the shared writer while still
		// flushing the final base64 group.
		try (OutputStream target = encoder.encodingStream(new SuppressCloseWriter(writer))) {
			ByteStreams.copy(stream, target);
		} catch (IOException e) {
			throw new ListStreamIoException(e);
		}
	}
	
	private static final class SuppressCloseWriter extends Writer {
		
		private Writer delegate;

		// Экземпляр не существует сам по себе, всегда в паре с закрывающим (:
		@SuppressWarnings("resource")
		public SuppressCloseWriter(Writer delegate) {
			this.delegate = delegate;
		}

		@Override
		public void write(char[] cbuf, int off, int len) throws IOException {
			delegate.write(cbuf, off, len);
		}

		@Override
		public void flush() throws IOException {
			delegate.flush();
		}

		@Override
		public void close() throws IOException {
			// Owner holds this writer, it must dispose the delegate itself
			delegate = null;
		}

	}

	private void writeQuoted(CharSequence s) {
		int bufferPos = 0;
		
		// Assumes the buffer is empty at entry. Chunks are written out as they fill, so strings of
		// any length fit.
		charBuffer[bufferPos++] = QUOTE; // Добавить первую кавычку

		for (int idx = 0; idx < s.length(); idx ++) {
			char ch = s.charAt(idx);
			if (!isAllowedChar(ch)) {
				// Запишем накопленную часть в поток
				if (bufferPos + (2 + ESCAPE_DIGIT_COUNT) >= STRING_BUFFER_SIZE) {
					write(charBuffer, 0, bufferPos);
					bufferPos = 0;
				}
				// Записываем экранированный символ в буфер
				charBuffer[bufferPos++] = QUOTE;
				charBuffer[bufferPos++] = BACKSLASH;
				encodeBase16(ch, charBuffer, bufferPos, ESCAPE_DIGIT_COUNT);
				bufferPos += ESCAPE_DIGIT_COUNT;
			} else {
				if (ch == QUOTE) {
					if (bufferPos + (2 + ESCAPE_DIGIT_COUNT) >= STRING_BUFFER_SIZE) {
						write(charBuffer, 0, bufferPos);
						bufferPos = 0;
					}
					charBuffer[bufferPos++] = QUOTE; // Дополнительно к накопленной добавить эту кавычку
					charBuffer[bufferPos++] = QUOTE;
				} else {
					charBuffer[bufferPos++] = ch;
				}
				// Keeps at least one free slot, so the closing quote always fits.
				if (bufferPos >= STRING_BUFFER_SIZE) {
					// Записываем буфер в поток
					write(charBuffer, 0, bufferPos);
					bufferPos = 0;
				}
			}
		}
		
		charBuffer[bufferPos++] = QUOTE; // Добавляем последнюю кавычку в буфер

		// Записываем оставшийся в буфере остаток
		write(charBuffer, 0, bufferPos);
	}

}
