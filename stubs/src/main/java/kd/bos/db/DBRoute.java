// Stand-in for the platform's database route: names a database; every route leads to the one embedded database.
package kd.bos.db;

public class DBRoute {

    private DBRoute() {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
