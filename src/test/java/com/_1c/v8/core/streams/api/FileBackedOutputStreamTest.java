/*
 * Checks the spill rule of FileBackedOutputStream. Bytes stay in memory up to the limit and move
 * to a file once it is exceeded. openStream and deleteFile are allowed only after close.
 */
package com._1c.v8.core.streams.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class FileBackedOutputStreamTest
{
	private static byte[] readAll(FileBackedOutputStream stream) throws IOException
	{
		try (InputStream in = stream.openStream())
		{
			return ByteStreams.toByteArray(in);
		}
	}

	@Test
	public void keepsUpToTheLimitInMemoryAndMovesToAFilePastIt() throws IOException
	{
		// With limit 4, three bytes plus one reach exactly 4 and stay in memory. The two-byte
		// slice (5, 6) taken from offset 1 brings the total to 6 and creates the file.
		FileBackedOutputStream stream = new FileBackedOutputStream(4);
		stream.write(new byte[] { 1, 2, 3 });
		stream.write(4);
		assertFalse(stream.isFileCreated());
		stream.write(new byte[] { 9, 5, 6, 9 }, 1, 2);
		assertTrue(stream.isFileCreated());
		stream.close();

		assertEquals(6, stream.getBytesWritten());
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, readAll(stream));
		stream.deleteFile();
		// Once the file is deleted, the content can no longer be opened.
		assertThrows(IOException.class, stream::openStream);
	}

	@Test
	public void exactlyTheLimitStaysInMemory() throws IOException
	{
		FileBackedOutputStream stream = new FileBackedOutputStream(3);
		stream.write(new byte[] { 7, 8, 9 });
		stream.close();

		assertFalse(stream.isFileCreated());
		assertArrayEquals(new byte[] { 7, 8, 9 }, readAll(stream));
	}

	@Test
	public void zeroLimitWritesToAFileAtOnce() throws IOException
	{
		// With a zero limit the file exists right after construction, before any write.
		FileBackedOutputStream stream = new FileBackedOutputStream(0);
		assertTrue(stream.isFileCreated());
		stream.write(5);
		stream.close();
		assertArrayEquals(new byte[] { 5 }, readAll(stream));
		stream.deleteFile();
	}

	@Test
	public void streamAndDeleteOnlyAfterCloseAndNoWriteAfterIt() throws IOException
	{
		assertThrows(IllegalArgumentException.class, () -> new FileBackedOutputStream(-1));

		FileBackedOutputStream stream = new FileBackedOutputStream(8);
		stream.write(1);
		// Before close, reading and deleting are refused. After it, a second close is accepted,
		// writing is refused and the earlier byte still reads back.
		assertThrows(IllegalStateException.class, stream::openStream);
		assertThrows(IllegalStateException.class, stream::deleteFile);
		stream.close();
		stream.close();
		assertThrows(IllegalStateException.class, () -> stream.write(2));
		assertArrayEquals(new byte[] { 1 }, readAll(stream));
	}
}
