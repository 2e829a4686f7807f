package com.pribedex.jdbc;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in (stubs/, see stubs/README.md): splits one request of the database's SQL into its statements at ';'
 * and rewrites what H2 does not take as it is. String literals, quoted names and comments are left untouched.
 */
final class SqlRequest
{
	enum Kind
	{
		/** Runs on H2 as it is. */
		PLAIN,
		/** UPDATE ... ELSE INSERT ...: the insert runs when the update changed no row. */
		UPSERT,
		/** EXPLAIN CREATE TABLE: the names are checked and nothing is created. */
		EXPLAIN_CREATE,
		/** DATABASE name: the session's default database changes. */
		DATABASE
	}

	/** One statement of a request, with the number of '?' in sql and elseSql. */
	static final class Part
	{
		final Kind kind;
		final String sql;
		final int params;
		final String elseSql;
		final int elseParams;

		Part(Kind kind, String sql, int params, String elseSql, int elseParams)
		{
			this.kind = kind;
			this.sql = sql;
			this.params = params;
			this.elseSql = elseSql;
			this.elseParams = elseParams;
		}
	}

	private static final char MARK = '\u0000';
	private static final Pattern MASKED = Pattern.compile(MARK + "(\\d+)" + MARK);

	/** Rewrites, in order, of the statement text outside literals and comments: pattern, replacement. */
	private static final String[][] REWRITES = {
			{ "(?is)^\\s*SET\\s+QUERY_BAND\\s*=\\s*NONE\\s+FOR\\s+(SESSION|TRANSACTION)\\s*$", "SET @QUERY_BAND = NULL" },
			{ "(?is)^\\s*SET\\s+QUERY_BAND\\s*=\\s*(" + MARK + "\\d+" + MARK + ")\\s+FOR\\s+(SESSION|TRANSACTION)\\s*$",
					"SET @QUERY_BAND = $1" },
			{ "(?is)^\\s*SELECT\\s+SESSION\\s*$", "SELECT SESSION_ID() AS \"SESSION\"" },
			{ "(?is)^\\s*CT\\s+", "CREATE TABLE " },
			{ "(?is)^(\\s*CREATE\\s+)MULTISET\\s+", "$1" },
			{ "(?is)\\)\\s*(UNIQUE\\s+)?PRIMARY\\s+INDEX\\s*\\w*\\s*\\([^()]*\\)\\s*$", ")" },
			{ "(?is)\\)\\s*NO\\s+PRIMARY\\s+INDEX\\s*$", ")" },
			{ "(?i)\\bVARBYTE\\b", "VARBINARY" },
			{ "(?i)\\bBLOB\\s*\\(\\s*\\d+\\s*\\)", "BLOB" },
			{ "(?i)\\bCLOB\\s+CHARACTER\\s+SET\\s+\\w+", "CLOB" },
			{ "(?i)\\bNEW\\s+ST_GEOMETRY\\s*\\(", "NEW_ST_GEOMETRY(" },
			{ "(?i)\\bST_GEOMETRY\\b", "GEOMETRY" },
			{ "(?i)([\\w.]+)\\.ST_As(Binary|Text)\\s*\\(\\s*\\)", "ST_As$2($1)" },
			{ "(?i)\\bBYTES\\s*\\(", "OCTET_LENGTH(" },
			{ "(?is)^(\\s*INSERT\\s+INTO\\s+[\\w.$#]+)\\s*\\(\\s*\\?", "$1 VALUES(?" } };

	private static final Pattern[] REWRITE_PATTERNS = new Pattern[REWRITES.length];

	static
	{
		for (int i = 0; i < REWRITES.length; i++)
		{
			REWRITE_PATTERNS[i] = Pattern.compile(REWRITES[i][0]);
		}
	}

	private static final Pattern HEX_SUFFIX = Pattern.compile("(?i)XB\\b");
	private static final Pattern UPSERT = Pattern.compile("(?is)^\\s*(UPDATE\\b.*?)\\s+ELSE\\s+(INSERT\\b.*)$");
	private static final Pattern EXPLAIN_CREATE = Pattern.compile("(?is)^\\s*EXPLAIN\\s+(CREATE\\b.*)$");
	private static final Pattern DATABASE = Pattern.compile("(?is)^\\s*DATABASE\\s+(\\S+)\\s*$");

	static List<Part> parse(String request)
	{
		List<Part> parts = new ArrayList<Part>();
		List<String> literals = new ArrayList<String>();
		StringBuilder statement = new StringBuilder();
		int n = request.length();
		for (int i = 0; i < n; i++)
		{
			char c = request.charAt(i);
			int end = i;
			if (c == '\'' || c == '"')
			{
				end = request.indexOf(c, i + 1);
				while (end >= 0 && end + 1 < n && request.charAt(end + 1) == c)
				{
					end = request.indexOf(c, end + 2);
				}
				end = end < 0 ? n - 1 : end;
			}
			else if (request.startsWith("--", i))
			{
				end = request.indexOf('\n', i);
				end = end < 0 ? n - 1 : end - 1;
			}
			else if (request.startsWith("/*", i))
			{
				end = request.indexOf("*/", i + 2);
				end = end < 0 ? n - 1 : end + 1;
			}
			else if (c == ';')
			{
				add(parts, statement.toString(), literals);
				statement.setLength(0);
				continue;
			}
			if (end == i)
			{
				statement.append(c);
				continue;
			}
			String literal = request.substring(i, end + 1);
			// A hex literal '0A1B'XB is X'0A1B' in H2, with an even number of digits.
			if (c == '\'' && HEX_SUFFIX.matcher(request).region(end + 1, n).lookingAt())
			{
				String digits = literal.substring(1, literal.length() - 1);
				literal = "X'" + (digits.length() % 2 == 0 ? "" : "0") + digits + "'";
				end += 2;
			}
			statement.append(MARK).append(literals.size()).append(MARK);
			literals.add(literal);
			i = end;
		}
		add(parts, statement.toString(), literals);
		return parts;
	}

	private static void add(List<Part> parts, String masked, List<String> literals)
	{
		if (masked.trim().isEmpty())
		{
			return;
		}
		for (int i = 0; i < REWRITES.length; i++)
		{
			masked = REWRITE_PATTERNS[i].matcher(masked).replaceAll(REWRITES[i][1]);
		}
		Matcher m;
		if ((m = UPSERT.matcher(masked)).matches())
		{
			parts.add(new Part(Kind.UPSERT, unmask(m.group(1), literals), count(m.group(1)), unmask(m.group(2), literals),
					count(m.group(2))));
		}
		else if ((m = EXPLAIN_CREATE.matcher(masked)).matches())
		{
			parts.add(new Part(Kind.EXPLAIN_CREATE, unmask(m.group(1), literals), 0, null, 0));
		}
		else if ((m = DATABASE.matcher(masked)).matches())
		{
			parts.add(new Part(Kind.DATABASE, unmask(m.group(1), literals), 0, null, 0));
		}
		else
		{
			parts.add(new Part(Kind.PLAIN, unmask(masked, literals), count(masked), null, 0));
		}
	}

	private static int count(String masked)
	{
		return masked.length() - masked.replace("?", "").length();
	}

	private static String unmask(String masked, List<String> literals)
	{
		Matcher m = MASKED.matcher(masked);
		StringBuilder sb = new StringBuilder();
		while (m.find())
		{
			m.appendReplacement(sb, Matcher.quoteReplacement(literals.get(Integer.parseInt(m.group(1)))));
		}
		return m.appendTail(sb).toString();
	}
}
