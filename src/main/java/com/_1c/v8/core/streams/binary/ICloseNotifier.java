/*
 * TempFileStream calls closeCalled when closed, before deleting its temporary file.
 */
package com._1c.v8.core.streams.binary;

interface ICloseNotifier
{
	void closeCalled();
}
