/*
 * Holds the bytes in a growable array. Unlike java.sql.Blob, both position methods throw
 * SQLFeatureNotSupportedException here, and free leaves an empty, usable Blob where JDBC makes
 * later calls throw.
 */
package com.pribedex.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

/**
 * Stand-in (stubs/, see stubs/README.md): a Blob held in memory, readable and writable at any position.
 */
final class TeraBlob implements Blob
{
	private byte[] data;
	private int length;

	TeraBlob(byte[] bytes)
	{
		data = bytes.clone();
		length = bytes.length;
	}

	public long length()
	{
		return length;
	}

	public byte[] getBytes(long pos, int len)
	{
		int from = (int) pos - 1;
		return Arrays.copyOfRange(data, from, from + Math.min(len, length - from));
	}

	public InputStream getBinaryStream()
	{
		return new ByteArrayInputStream(data, 0, length);
	}

	public InputStream getBinaryStream(long pos, long len)
	{
		return new ByteArrayInputStream(data, (int) pos - 1, (int) len);
	}

	public int setBytes(long pos, byte[] bytes)
	{
		return setBytes(pos, bytes, 0, bytes.length);
	}

	public int setBytes(long pos, byte[] bytes, int offset, int len)
	{
		int from = (int) pos - 1;
		if (from + len > data.length)
		{
			data = Arrays.copyOf(data, Math.max(from + len, 2 * data.length));
		}
		System.arraycopy(bytes, offset, data, from, len);
		length = Math.max(length, from + len);
		return len;
	}

	public OutputStream setBinaryStream(long pos)
	{
		return new OutputStream()
		{
			private long next = pos;

			@Override
			public void write(int b)
			{
				next += setBytes(next, new byte[] { (byte) b });
			}

			@Override
			public void write(byte[] b, int off, int len)
			{
				next += setBytes(next, b, off, len);
			}
		};
	}

	public void truncate(long len)
	{
		length = (int) len;
	}

	public void free()
	{
		data = new byte[0];
		length = 0;
	}

	public long position(byte[] pattern, long start) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public long position(Blob pattern, long start) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
