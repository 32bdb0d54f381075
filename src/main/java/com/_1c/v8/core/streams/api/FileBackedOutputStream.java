package com._1c.v8.core.streams.api;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;
import com.google.common.io.Closeables;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Выходной поток, который пишет в память до заданного предела.
 * Если размер буфера будет превышен, то запись осуществляется в файл. Содержимое
 * памяти потом переносится в файл. Приложен к списочным потокам для стрима,
 * который содержит бинарные данные.
 */
@SuppressWarnings("unused")
public final class FileBackedOutputStream extends OutputStream
{
	@Localizable
	interface IMessagesList
	{
		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		@DefaultString("Cannot delete temporary file {0}.")
		String cantDeleteTemporaryFile(File file);
	}

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	private final int memoryLimit;
	private MemoryBuffer memory;
	private File file;
	private OutputStream out;
	private boolean closed;
	private long bytesWritten;

	/**
	 * Создает экземпляр класса
	 *
	 * @param memoryLimit
	 *            размер виртуального файла. Пока количество добавленных байт
	 *            не превышает memoryLimit, то все записи идут в память.
	 *            Если на каком-то этапе превышен размер буфера, то все
	 *            содержимое разом записывается в файл.
	 * @throws IOException
	 */
	public FileBackedOutputStream(int memoryLimit) throws IOException
	{
		// A limit of zero is allowed and means no memory buffer at all: the temp file is created
		// right away.
		if (memoryLimit < 0)
			throw new IllegalArgumentException("memoryLimit must not be negative");

		this.memoryLimit = memoryLimit;

		if (memoryLimit == 0)
		{
			this.file = createTempFile();
			this.out = new FileOutputStream(file);
		}
		else
		{
			this.memory = new MemoryBuffer(memoryLimit);
			this.out = memory;
		}
	}

	/**
	 * Удаляет временный файл, создаваемый в этом классе.
	 * Вызывать можно только после закрытия этого файла.
	 */
	public void deleteFile()
	{
		// Both deleteFile and openStream demand a closed stream, so the data can no longer change
		// while it is read or removed.
		checkClosed();

		if (isFileCreated())
		{
			if (!file.delete())
			{
				logger.debug(IMessagesList.Messages.cantDeleteTemporaryFile(file));
			}
		}
	}

	/**
	 * Возвращает поток для чтения виртуального файла. Файл с содержимым
	 * может находиться либо в памяти, либо на диске. Вызывать можно только
	 * после закрытия этого файла.
	 *
	 * @return Поток входной для чтения содержимого файла, который должен быть
	 *            обязательно закрыт после использования. Удаление файла не
	 *            выполняется, надо явно вызвать {@link #deleteFile()}.
	 * @throws IOException
	 */
	public InputStream openStream() throws IOException
	{
		checkClosed();

		if (isFileCreated())
			return new FileInputStream(file);

		// Only reached when data never spilled, so bytesWritten is at most memoryLimit and the int
		// cast cannot overflow.
		return new ByteArrayInputStream(memory.getData(), 0, (int)bytesWritten);
	}

	/**
	 * Возвращает количество записанных байт.
	 *
	 * @return Количество записанных байтов.
	 */
	public long getBytesWritten()
	{
		return this.bytesWritten;
	}

	/**
	 * Указывает на то, что реально создался и используется временный файл (более
	 * того, причем в файл уже перенесено содержимое буфера в памяти).
	 *
	 * @return true в случае, если содержимое для прочтения находится в файле и
	 *         false, если в памяти. Если результат false, то можно не вызывать
	 *         {@link #deleteFile()} на своей поточной части.
	 */
	public boolean isFileCreated()
	{
		return file != null;
	}

	/**
	 * Обязательная операция, когда что-то делают с выходным потоком
	 */
	@Override
	public void write(int b) throws IOException
	{
		checkNotClosed();

		// The spill check runs before the write, so a write that would cross the limit goes
		// entirely to the file.
		update(1);
		out.write(b);
		bytesWritten++;
	}

	/**
	 * Обязательная операция, когда что-то делают с выходным потоком
	 */
	@Override
	public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}

	/**
	 * Обязательная операция, когда что-то делают с выходным потоком
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		checkNotClosed();

		update(len);
		out.write(b, off, len);
		bytesWritten += len;
	}

	/**
	 * Обязательная операция, когда что-то делают с выходным потоком
	 */
	@Override
	public void close() throws IOException
	{
		// Repeated close calls are ignored, so close can be called more than once.
		if (!closed)
		{
			closed = true;
			out.close();
		}
	}

	/**
	 * Обязательная операция, когда что-то делают с выходным потоком
	 */
	@Override
	public void flush() throws IOException
	{
		checkNotClosed();
		out.flush();
	}

	private void checkNotClosed()
	{
		if (closed)
			throw new IllegalStateException("stream is closed");
	}

	private void checkClosed()
	{
		if (!closed)
			throw new IllegalStateException("stream must be closed");
	}

	private File createTempFile() throws IOException
	{
		// The file is also marked for deletion on JVM exit in case deleteFile is never called or
		// fails.
		File temp = File.createTempFile("v8intcorefbos", null);
		temp.deleteOnExit();
		return temp;
	}

	private void update(int len) throws IOException
	{
		// Spills once the buffered count plus this write would exceed the limit, so writing
		// exactly memoryLimit bytes stays in memory; after the spill file is non-null and this
		// check never runs again.
		if (file == null && (memory.getCount() + len > memoryLimit))
		{
			File temp = createTempFile();
			FileOutputStream fout = new FileOutputStream(temp);
			// Copies the buffered bytes before switching streams, so the file holds everything
			// written so far in order.
			try
			{
				fout.write(memory.getData(), 0, memory.getCount());
				fout.flush();
			}
			catch (IOException e)
			{
				Closeables.close(fout, true);
				temp.delete();
				throw e;
			}
			// Only switch the file and the reference to it if the write succeeds.
			file = temp;
			out = fout;
			memory = null;
		}
	}

	/**
	 * Exposes the internal array and count without copying; the array may be longer than the
	 * count, so readers must use getCount or bytesWritten as the length.
	 */
	static class MemoryBuffer extends ByteArrayOutputStream
	{
		MemoryBuffer(int size)
		{
			super(size);
		}

		byte[] getData()
		{
			return buf;
		}

		int getCount()
		{
			return count;
		}
	}
}
