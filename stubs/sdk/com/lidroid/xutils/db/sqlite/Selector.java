// Stand-in for xUtils 2 (com.lidroid.xutils): the query DbUtils.findFirst / findAll run.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class Selector {

	private final Class<?> entityType;
	private WhereBuilder whereBuilder;
	private final List<String> orderBy = new ArrayList<String>();

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String columnName, String op, Object value) {
		whereBuilder = WhereBuilder.b(columnName, op, value);
		return this;
	}

	public Selector and(String columnName, String op, Object value) {
		whereBuilder.and(columnName, op, value);
		return this;
	}

	public Selector orderBy(String columnName) {
		orderBy.add('"' + columnName + "\" ASC");
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	/** null when the query has no condition. */
	public WhereBuilder getWhereBuilder() {
		return whereBuilder;
	}

	/** The ORDER BY terms joined by commas, or null. */
	public String getOrderBy() {
		if (orderBy.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String term : orderBy) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(term);
		}
		return sb.toString();
	}
}
