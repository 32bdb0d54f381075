package com._1c.v8.core.streams.api;

import java.io.Reader;
import java.io.Writer;

/**
 * Любой объект, который может сериализоваться в поток и вычитываться из него.
 */
public interface IListStreamObject
{
	/**
	 * Cчитывает объект из текстового потока.
	 *
	 * @param reader
	 *            поток текстовый для чтения
	 */
	void readFromText(Reader reader);

	/**
	 * Записывает объект в текстовый поток.
	 *
	 * @param writer
	 *            поток текстовый для записи
	 */
	void writeAsText(Writer writer);

	/**
	 * Считывает объект из бинарного списочного потока
	 *
	 * @param input
	 *            поток для чтения
	 */
	void readFromBinary(IListInStream input);

	/**
	 * Записывает объект в бинарный списочный поток
	 *
	 * @param output
	 *            поток для записи
	 */
	void writeAsBinary(IListOutStream output);
}
