package com._1c.v8.core.streams.api;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.UUID;

/**
 * Поток для списочной сериализации
 */
public interface IListOutStream extends AutoCloseable
{
	/**
	 * Opens a nested list; it must be matched by putEndOfList.
	 */
	void putBeginOfList();

	void putEndOfList();

	void put(boolean b);

	void put(byte b);

	void put(short i);

	void put(int i);

	void put(long i);

	void put(float f);

	void put(double d);

	void put(String s);

	void put(byte[] a);

	void put(UUID id);

	void put(BigDecimal d);

	void put(BigInteger i);

	/**
	 * Delegates to the object's writeAsBinary, so its fields are written as one list element.
	 */
	void put(IListStreamObject object);

	/**
	 * Осуществляет сериализацию бинарного содержимого, прочитанного из потока input.
	 * Содержимое записывается списком из частей.
	 *
	 * @param input - откуда читать бинарное содержимое
	 */
	void put(InputStream input);

	/**
	 * Сериализация файла с указанием типа файла
	 *
	 * @param input поток для чтения
	 */
	void putBinFile(InputStream input);

	@Override
	void close();
}
