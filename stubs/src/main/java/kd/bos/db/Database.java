// Stand-in for the platform's database server: an embedded H2 database whose tables come from the entity metadata.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import org.h2.tools.RunScript;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

/**
 * Serves an H2 database, named by system property mrp.db.url or an in-memory one kept open, whose
 * tables are built on the first connection from each type in the entity metadata cache: entries
 * and sub-entries get their own tables with a column for the parent key, and preset rows are
 * merged from classpath JSON. Queries and batches bind parameters by position, turning
 * java.util.Date into Timestamp and Character into String. Result columns become platform data
 * types: BIGINT gives Long, decimal and floating types BigDecimal without trailing fractional
 * zeros, date and time types Date, other types String. reset drops everything and rebuilds.
 */
public final class Database {

    private static volatile boolean ready;

    private Database() {
    }

    /** A new connection (auto-commit) to the database named by system property mrp.db.url; close it after use. */
    public static Connection connection() {
        if (!ready) {
            createTables(false);
        }
        return open();
    }

    /** Drops everything and creates the tables again from the metadata. */
    public static void reset() {
        createTables(true);
    }

    /** Runs SQL statements separated by ';'. */
    public static void runScript(String sqlText) {
        try (Connection c = connection()) {
            RunScript.execute(c, new StringReader(sqlText));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a query with positional parameters; field names are the given names, or the lower-case column labels. */
    public static DataSet queryDataSet(String algoKey, String sql, List<?> params, String[] fieldNames) {
        try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, toJdbc(params.get(i)));
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                Field[] fields = new Field[md.getColumnCount()];
                for (int i = 0; i < fields.length; i++) {
                    String name = fieldNames != null ? fieldNames[i] : md.getColumnLabel(i + 1).toLowerCase();
                    fields[i] = new Field(name, dataType(md.getColumnType(i + 1)));
                }
                DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
                while (rs.next()) {
                    Object[] row = new Object[fields.length];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = value(rs, i + 1, md.getColumnType(i + 1));
                    }
                    builder.append(row);
                }
                return builder.build();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /** Runs one statement once per parameter array. */
    public static int[] executeBatch(String sql, List<Object[]> paramRows) {
        try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (Object[] params : paramRows) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, toJdbc(params[i]));
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private static Object toJdbc(Object v) {
        if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        return v instanceof Character ? v.toString() : v;
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }

    private static Object value(ResultSet rs, int column, int sqlType) throws SQLException {
        DataType type = dataType(sqlType);
        if (type == DataType.StringType) {
            return rs.getString(column);
        }
        if (type == DataType.BigDecimalType) {
            BigDecimal v = rs.getBigDecimal(column);
            return v == null || v.scale() <= 0 ? v : v.stripTrailingZeros().setScale(Math.max(0, v.stripTrailingZeros().scale()));
        }
        if (type == DataType.DateType) {
            Timestamp ts = rs.getTimestamp(column);
            return ts == null ? null : new Date(ts.getTime());
        }
        Object v = rs.getObject(column);
        if (v == null || type == DataType.BooleanType) {
            return v;
        }
        return type == DataType.LongType ? (Object) ((Number) v).longValue() : (Object) ((Number) v).intValue();
    }

    private static Connection open() {
        try {
            return DriverManager.getConnection(System.getProperty("mrp.db.url", "jdbc:h2:mem:mrp;DB_CLOSE_DELAY=-1"));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized void createTables(boolean dropFirst) {
        if (ready && !dropFirst) {
            return;
        }
        try (Connection c = open(); Statement st = c.createStatement()) {
            if (dropFirst) {
                st.execute("DROP ALL OBJECTS");
            }
            for (MainEntityType type : EntityMetadataCache.all()) {
                createTable(st, type, null);
                mergePresetRows(c, type);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        ready = true;
    }

    /** Header: fid; entry: fentryid, fid, fseq; sub-entry: fdetailid, fentryid, fseq; then one column per field. */
    private static void createTable(Statement st, DynamicObjectType type, String parentKey) throws SQLException {
        StringJoiner columns = new StringJoiner(", ");
        columns.add(type.getPkColumn() + " BIGINT PRIMARY KEY");
        if (parentKey != null) {
            columns.add(parentKey + " BIGINT");
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp && !"id".equals(p.getName())) {
                columns.add(p.getAlias() + " " + columnType(((FieldProp) p).getType()));
            }
        }
        st.execute("CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (" + columns + ")");
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                createTable(st, ((EntryProp) p).getDynamicCollectionItemPropertyType(), type.getPkColumn());
            }
        }
    }

    /** Rows the module ships with an entity: classpath data/<entity>.json, an array of field values by field name. */
    private static void mergePresetRows(Connection c, MainEntityType type) throws SQLException {
        String rows;
        try (InputStream in = Database.class.getClassLoader().getResourceAsStream("data/" + type.getName() + ".json")) {
            if (in == null) {
                return;
            }
            rows = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JSONObject row : JSON.parseArray(rows, JSONObject.class)) {
            StringJoiner columns = new StringJoiner(", ");
            StringJoiner marks = new StringJoiner(", ");
            row.keySet().forEach(name -> {
                columns.add(type.getProperty(name).getAlias());
                marks.add("?");
            });
            try (PreparedStatement ps = c.prepareStatement("MERGE INTO " + type.getAlias() + " (" + columns + ") KEY ("
                    + type.getPkColumn() + ") VALUES (" + marks + ")")) {
                int i = 0;
                for (Object value : row.values()) {
                    ps.setObject(++i, value);
                }
                ps.executeUpdate();
            }
        }
    }

    private static String columnType(String type) {
        switch (type) {
            case "long":
            case "ref":
                return "BIGINT DEFAULT 0";
            case "integer":
                return "INT DEFAULT 0";
            case "decimal":
                return "DECIMAL(38,10) DEFAULT 0";
            case "boolean":
                return "BOOLEAN DEFAULT FALSE";
            case "date":
                return "TIMESTAMP";
            case "char":
                return "VARCHAR(1)";
            default:
                return "VARCHAR";
        }
    }
}
