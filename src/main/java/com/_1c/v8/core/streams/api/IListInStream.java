package com._1c.v8.core.streams.api;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.UUID;

/**
 * Поток для списочной десериализации
 */
public interface IListInStream extends AutoCloseable
{
	/**
	 * Tells whether a comma comes next, so another element of the list follows.
	 */
	boolean getComma();

	/**
	 * Each list read begins with this call and ends with getEndOfList.
	 */
	void getBeginOfList();

	void getEndOfList();

	/**
	 * Passes over the rest of the current list, nested lists included, up to its end of list.
	 */
	void skipListContent();

	boolean getBoolean();

	byte getByte();

	short getShort();

	int getInt();

	long getLong();

	float getFloat();

	double getDouble();

	String getString();

	byte[] getBytes();

	UUID getUuid();

	BigDecimal getBigDecimal();

	BigInteger getBigInteger();

	/**
	 * Delegates to the object's read method, which reads its fields into it; returns the object.
	 */
	IListStreamObject getObject(IListStreamObject object);

	/**
	 * Читает бинарное содержимое, записанное методом put(InputStream).
	 *
	 * @return поток для чтения содержимого
	 */
	InputStream getFile();

	/**
	 * Читает файл, записанный методом putBinFile.
	 *
	 * @return поток для чтения содержимого
	 */
	InputStream getBinFile();

	/**
	 * Overridden without a throws clause, so try-with-resources over this type needs no catch of
	 * Exception.
	 */
	@Override
	void close();
}
