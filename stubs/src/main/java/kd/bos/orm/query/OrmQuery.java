// Stand-in for the platform's ORM query engine: turns a select list of property paths, QFilters, an order-by
// and a row limit into one SQL query with the joins the paths need, and runs it.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.Database;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class OrmQuery {

    private final MainEntityType type;
    private final StringBuilder joins = new StringBuilder();
    /** Table alias per joined path prefix ("" is the header). */
    private final Map<String, String> aliases = new HashMap<>();
    private final List<Object> params = new ArrayList<>();

    private OrmQuery(String entity) {
        type = EntityMetadataCache.getDataEntityType(entity);
        aliases.put("", "t0");
    }

    /**
     * Select items are "path", "path alias" or "path as alias"; a field is named by its alias, else by its path.
     * Null filters are skipped; orderBy is "a desc, b" over aliases or paths; top <= 0 means no limit.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        OrmQuery q = new OrmQuery(entity);
        Map<String, String> columns = new LinkedHashMap<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            String alias = parts.length == 3 && "as".equalsIgnoreCase(parts[1]) ? parts[2] : parts[parts.length - 1];
            if (parts.length > 3 || parts.length == 3 && !"as".equalsIgnoreCase(parts[1])) {
                throw new IllegalArgumentException("Bad select item '" + item + "'");
            }
            columns.put(alias, q.column(parts[0]));
        }
        StringJoiner select = new StringJoiner(", ");
        List<String> names = new ArrayList<>(columns.keySet());
        for (int i = 0; i < names.size(); i++) {
            select.add(columns.get(names.get(i)) + " c" + i);
        }
        String where = q.where(filters);
        StringJoiner order = new StringJoiner(", ");
        if (orderBy != null && !orderBy.isBlank()) {
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                int i = names.indexOf(parts[0]);
                order.add((i >= 0 ? "c" + i : q.column(parts[0])) + (parts.length > 1 ? " " + parts[1] : ""));
            }
        }
        String sql = "SELECT " + select + q.from() + where + (order.length() > 0 ? " ORDER BY " + order : "")
                + (top > 0 ? " LIMIT " + top : "");
        return Database.queryDataSet(algoKey, sql, q.params, names.toArray(new String[0]));
    }

    public static boolean exists(String entity, QFilter[] filters) {
        OrmQuery q = new OrmQuery(entity);
        String where = q.where(filters);
        try (DataSet ds = Database.queryDataSet("exists", "SELECT 1" + q.from() + where + " LIMIT 1", q.params, null)) {
            return ds.hasNext();
        }
    }

    private String from() {
        return " FROM " + type.getAlias() + " t0" + joins;
    }

    private String where(QFilter[] filters) {
        StringJoiner where = new StringJoiner(" AND ", " WHERE ", "").setEmptyValue("");
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    where.add("(" + condition(f) + ")");
                }
            }
        }
        return where.toString();
    }

    private String condition(QFilter f) {
        String sql = compare(column(f.getProperty()), f.getCP().trim().toLowerCase(), f.getValue());
        for (Object[] nest : f.getNests()) {
            sql = "(" + sql + ") " + nest[0] + " (" + condition((QFilter) nest[1]) + ")";
        }
        return sql;
    }

    private String compare(String column, String cp, Object value) {
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
            case "like":
            case "not like":
                if (value == null && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
                    return column + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                }
                params.add(param(value));
                return column + " " + cp + " ?";
            case "in":
            case "not in":
                List<Object> values = values(value);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                StringJoiner marks = new StringJoiner(", ", column + " " + cp + " (", ")");
                for (Object v : values) {
                    params.add(param(v));
                    marks.add("?");
                }
                return marks.toString();
            default:
                // Any operator not listed above makes this stub throw, while the platform's query
                // filters also accept operators such as "is null" and "is not null".
                throw new IllegalArgumentException("Unsupported compare operator '" + cp + "'");
        }
    }

    private static List<Object> values(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else {
            values.add(value);
        }
        return values;
    }

    private static Object param(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /**
     * The SQL expression of a property path, adding the joins it needs: entries and sub-entries by their parent
     * key, referenced entities by id. A bare reference, or "ref.id", yields the referenced id (0 when empty).
     * A number stands for itself.
     */
    private String column(String path) {
        if (path.matches("-?\\d+")) {
            return path;
        }
        String[] segments = path.split("\\.");
        DynamicObjectType ctx = type;
        String alias = "t0";
        String prefix = "";
        for (int i = 0; i < segments.length; i++) {
            IDataEntityProperty p = ctx.getProperty(segments[i]);
            if (p == null) {
                throw new IllegalArgumentException("No property '" + segments[i] + "' in path '" + path + "' of " + type.getName());
            }
            prefix = prefix.isEmpty() ? segments[i] : prefix + "." + segments[i];
            boolean last = i == segments.length - 1;
            if (p instanceof EntryProp && !last) {
                DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                alias = join(prefix, item.getAlias(), ctx.getPkColumn(), alias + "." + ctx.getPkColumn());
                ctx = item;
                continue;
            }
            if (!(p instanceof FieldProp)) {
                throw new IllegalArgumentException("Path '" + path + "' ends at entry " + p.getName());
            }
            FieldProp f = (FieldProp) p;
            String col = alias + "." + f.getAlias();
            boolean ref = "ref".equals(f.getType());
            if (last || ref && i == segments.length - 2 && "id".equals(segments[i + 1])) {
                return ref ? "COALESCE(" + col + ", 0)" : col;
            }
            if (!ref) {
                throw new IllegalArgumentException("Property '" + segments[i] + "' in path '" + path + "' is no reference");
            }
            MainEntityType target = EntityMetadataCache.getDataEntityType(f.getBaseEntityId());
            alias = join(prefix, target.getAlias(), "fid", col);
            ctx = target;
        }
        throw new IllegalArgumentException("Empty path");
    }

    private String join(String prefix, String table, String key, String parentColumn) {
        return aliases.computeIfAbsent(prefix, k -> {
            String alias = "t" + aliases.size();
            joins.append(" LEFT JOIN ").append(table).append(' ').append(alias)
                    .append(" ON ").append(alias).append('.').append(key).append(" = ").append(parentColumn);
            return alias;
        });
    }
}
