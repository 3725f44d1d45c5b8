package com.selnotia.docprops;

import data.streams.SeekableOutput;

import java.io.IOException;

/**
 * This class represents a data space version information object
 */
public class DataSpaceVersionInfo
{
	private String containerName = "Microsoft.Container.DataSpaces";
	private int readerVersion = 1;
	private int updaterVersion = 1;
	private int version = 1;

	/**
	 * Writes the version information to the stream
	 */
	public void Serialize(SeekableOutput stream) throws IOException
	{
		// Field order is the padded Unicode name, then version, reader version and updater version
		// as Int32 values.
		BinaryIo.WriteUnicodeStringP4(stream, this.containerName);
		BinaryIo.WriteInt32(stream, this.version);
		BinaryIo.WriteInt32(stream, this.readerVersion);
		BinaryIo.WriteInt32(stream, this.updaterVersion);
	}
}
