package com._1c.v8.core;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Converts a UUID to 16 bytes and back: the most significant half first, each half big-endian,
 * so the bytes run in the order of the hex digits of UUID.toString().
 */
public final class Uuids
{
	private Uuids()
	{
		// Не предназначено для создания экземпляра
	}

	public static byte[] toBinary(UUID id)
	{
		return ByteBuffer.allocate(16)
			.putLong(id.getMostSignificantBits())
			.putLong(id.getLeastSignificantBits())
			.array();
	}

	/**
	 * Needs at least 16 bytes, or getLong throws BufferUnderflowException; bytes past the 16th are
	 * ignored.
	 */
	public static UUID fromBinary(byte[] bytes)
	{
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		return new UUID(buffer.getLong(), buffer.getLong());
	}
}
