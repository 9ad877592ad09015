// Stand-in for the platform's data set engine: the date column type (the project also reads DataType's constants through it).
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {

    public DateType() {
        super("Date");
    }
}
