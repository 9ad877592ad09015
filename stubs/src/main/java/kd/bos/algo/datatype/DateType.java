// Stand-in for the platform's data set engine: the date column type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {

    public DateType() {
        super("Date");
    }
}
