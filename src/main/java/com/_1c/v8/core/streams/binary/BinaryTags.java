/*
 * Byte values of the binary list format written by BinaryOutStream. The low five bits of a byte
 * hold a type tag (0x01 to 0x1C here) and the high three bits hold structure flags, so one byte
 * can carry a comma, a list begin or end, and a value tag together.
 */
package com._1c.v8.core.streams.binary;

/**
 * Тэги плоского списочного потока
 *
 */
final class BinaryTags
{
	/**
	 * TAG0..TAG9 stand for the values 0..9, each one above its digit; TAG0 and TAG1 also encode
	 * false and true, and TAG0 the empty string and empty binary.
	 */
	public static final int TAG0 = 0x01;
	public static final int TAG1 = 0x02;
	public static final int TAG2 = 0x03;
	public static final int TAG3 = 0x04;
	public static final int TAG4 = 0x05;
	public static final int TAG5 = 0x06;
	public static final int TAG6 = 0x07;
	public static final int TAG7 = 0x08;
	public static final int TAG8 = 0x09;
	public static final int TAG9 = 0x0A;

	public static final int INTEGER8 = 0x0B;
	public static final int NEGATIVE_INTEGER8 = 0x0C;
	public static final int INTEGER16 = 0x0D;
	public static final int NEGATIVE_INTEGER16 = 0x0E;
	public static final int INTEGER32 = 0x0F;
	public static final int NEGATIVE_INTEGER32 = 0x10;
	public static final int INTEGER64 = 0x11;
	public static final int NEGATIVE_INTEGER64 = 0x12;
	public static final int FLOAT = 0x13;
	public static final int DOUBLE = 0x14;

	public static final int UUID = 0x15;

	public static final int NUMERIC = 0x16;

	public static final int SMALL_STRING = 0x17;
	public static final int SHORT_STRING = 0x18;
	public static final int STRING = 0x19;

	public static final int SMALL_BINARY = 0x1A;
	public static final int SHORT_BINARY = 0x1B;
	public static final int BINARY = 0x1C;

	public static final int UNUSED1 = 0x1D;
	public static final int UNUSED2 = 0x1E;
	public static final int UNUSED3 = 0x1F;

	public static final int TAG_MASK = 0b00011111;
	public static final int STRUCT_MASK = 0b11100000;

	public static final int COMMA = 0x80;
	public static final int BEGIN_OF_LIST = 0x40;
	public static final int END_OF_LIST = 0x20;

	private BinaryTags()
	{
		// Не предназначено для создания экземпляра
	}
}
