/*
 * Holds the text in a StringBuilder. Unlike java.sql.Clob, getAsciiStream, setAsciiStream and both
 * position methods throw SQLFeatureNotSupportedException here, and free leaves an empty, usable
 * Clob.
 */
package com.pribedex.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Stand-in (stubs/, see stubs/README.md): a Clob held in memory, readable and writable at any position.
 */
final class TeraClob implements Clob
{
	private final StringBuilder text;

	TeraClob(String value)
	{
		text = new StringBuilder(value);
	}

	public long length()
	{
		return text.length();
	}

	public String getSubString(long pos, int len)
	{
		int from = (int) pos - 1;
		return text.substring(from, from + Math.min(len, text.length() - from));
	}

	public Reader getCharacterStream()
	{
		return new StringReader(text.toString());
	}

	public Reader getCharacterStream(long pos, long len)
	{
		return new StringReader(getSubString(pos, (int) len));
	}

	public int setString(long pos, String str)
	{
		return setString(pos, str, 0, str.length());
	}

	public int setString(long pos, String str, int offset, int len)
	{
		int from = (int) pos - 1;
		if (text.length() < from)
		{
			text.setLength(from);
		}
		text.replace(from, Math.min(text.length(), from + len), str.substring(offset, offset + len));
		return len;
	}

	public Writer setCharacterStream(long pos)
	{
		return new Writer()
		{
			private long next = pos;

			@Override
			public void write(char[] chars, int off, int len)
			{
				next += setString(next, new String(chars, off, len));
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		};
	}

	public void truncate(long len)
	{
		text.setLength((int) len);
	}

	public void free()
	{
		text.setLength(0);
	}

	public InputStream getAsciiStream() throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public java.io.OutputStream setAsciiStream(long pos) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public long position(String pattern, long start) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public long position(Clob pattern, long start) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
