// Stand-in for the platform's raw SQL access: runs SQL with parameters on the embedded database.
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;

public class DB {

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return Database.executeBatch(sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return Database.queryDataSet(algoKey, sql.getSql(), sql.getParams(), null);
    }
}
