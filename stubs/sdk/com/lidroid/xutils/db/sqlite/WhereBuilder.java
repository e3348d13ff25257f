// Stand-in for xUtils 2 (com.lidroid.xutils): a WHERE clause with its values kept apart, to be
// bound as parameters.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class WhereBuilder {

	private final StringBuilder sql = new StringBuilder();
	private final List<String> args = new ArrayList<String>();

	public static WhereBuilder b(String columnName, String op, Object value) {
		WhereBuilder builder = new WhereBuilder();
		builder.append(null, columnName, op, value);
		return builder;
	}

	public WhereBuilder and(String columnName, String op, Object value) {
		append("AND", columnName, op, value);
		return this;
	}

	private void append(String conj, String columnName, String op, Object value) {
		if (conj != null) {
			sql.append(' ').append(conj).append(' ');
		}
		sql.append('"').append(columnName).append('"');
		if (value == null) {
			sql.append("!=".equals(op) || "<>".equals(op) ? " IS NOT NULL" : " IS NULL");
			return;
		}
		// Each value becomes a ? placeholder and is returned by getBindArgs, whereas xUtils 2's
		// WhereBuilder writes the value, quoted, into the clause text.
		sql.append(' ').append(op).append(" ?");
		if (value instanceof Boolean) {
			args.add((Boolean) value ? "1" : "0");
		} else {
			args.add(String.valueOf(value));
		}
	}

	/** The clause, with a ? for each value. */
	@Override
	public String toString() {
		return sql.toString();
	}

	public String[] getBindArgs() {
		return args.toArray(new String[args.size()]);
	}
}
