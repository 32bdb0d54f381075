/*
 * Reads back what a FileBackedOutputStream collected, from memory or a temporary file, as an
 * ordinary InputStream. The constructor closes the backend before calling openStream, because
 * openStream and deleteFile throw IllegalStateException while it is open.
 */
package com._1c.v8.core.streams.binary;

import com._1c.v8.core.streams.api.FileBackedOutputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Абстракция над {@link FileBackedOutputStream Файл <-> Память}
 */
class TempFileStream extends InputStream
{
	private FileBackedOutputStream cache;
	private InputStream delegate;
	private boolean readWasCalled;
	private ICloseNotifier closeCallback;

	TempFileStream(FileBackedOutputStream backend, ICloseNotifier closeCallback) throws IOException
	{
		this.cache = backend;
		this.cache.flush();
		this.cache.close();

		this.delegate = backend.openStream();
		this.closeCallback = closeCallback;
	}

	@SuppressWarnings("RedundantThrows")
	@Override
	public int read() throws IOException
	{
		readWasCalled = true;
		return delegate.read();
	}

	@SuppressWarnings("RedundantThrows")
	@Override
	public int read(byte[] b) throws IOException
	{
		readWasCalled = true;
		return delegate.read(b);
	}

	@SuppressWarnings("RedundantThrows")
	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		readWasCalled = true;
		return delegate.read(b, off, len);
	}

	@SuppressWarnings("RedundantThrows")
	@Override
	public int available() throws IOException
	{
		// Before the first read this reports the full count of bytes written; after that it defers
		// to the underlying stream.
		return readWasCalled ? delegate.available() : (int)cache.getBytesWritten();
	}

	@Override
	public void close() throws IOException
	{
		try
		{
			delegate.close();
		}
		finally
		{
			// Runs in finally, so the callback and file deletion happen even if closing the reader
			// throws.
			closeCallback.closeCalled();
			cache.deleteFile();
		}
	}
}
