// Stand-in for xUtils 2 (com.lidroid.xutils, not served): Selector.from(Entity.class)
// .where(column, op, value).and(column, op, value). Column names and operators are checked when
// the query runs; values are always bound as SQL parameters.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Selector {

    private final Class<?> entityType;
    private final List<String[]> conditions = new ArrayList<String[]>();
    private final List<Object> values = new ArrayList<Object>();

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(String columnName, String op, Object value) {
        conditions.clear();
        values.clear();
        return and(columnName, op, value);
    }

    public Selector and(String columnName, String op, Object value) {
        conditions.add(new String[]{columnName, op == null ? "" : op.trim()});
        values.add(value);
        return this;
    }

    /** Used by DbUtils: the entity class, the (column, operator) pairs and their values. */
    public Class<?> getEntityType() {
        return entityType;
    }

    public List<String[]> getConditions() {
        return Collections.unmodifiableList(conditions);
    }

    public List<Object> getValues() {
        return Collections.unmodifiableList(values);
    }
}
