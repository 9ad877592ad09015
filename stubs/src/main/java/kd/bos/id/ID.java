// Stand-in for the platform's id service: unique, increasing ids drawn from the clock, so ids of
// one run stay above those of earlier runs on the same database.
package kd.bos.id;

public class ID {

    private static long last;

    public static synchronized long genLongId() {
        last = Math.max(last + 1, System.currentTimeMillis() << 20);
        return last;
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }
}
