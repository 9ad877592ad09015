/*
 * Turns the per-date quantity arrays of the shortage detail entries (the *_txt_tag fields) into
 * text and back. The text is the values in order, separated by commas, each written as Java's
 * Double.toString writes it, so every value reads back exactly: {1.5, -2.0, 1.7040672E12} gives
 * "1.5,-2.0,1.7040672E12" and an empty array gives "". Dates are held as epoch milliseconds.
 */
package kd.mmc.mrp.common.util;

import java.io.IOException;

public class DoubleArrayBinarySerializer {

    private static final String SEPARATOR = ",";

    private DoubleArrayBinarySerializer() {
    }

    public static String serialize(double[] values) {
        StringBuilder text = new StringBuilder(values.length * 8);
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                text.append(SEPARATOR);
            }
            text.append(values[i]);
        }
        return text.toString();
    }

    /**
     * Reads text written by serialize. Null, or any item that is not a number, throws IOException.
     */
    public static double[] deserialize(String text) throws IOException {
        if (text == null) {
            throw new IOException("No serialized array");
        }
        if (text.isEmpty()) {
            return new double[0];
        }
        String[] items = text.split(SEPARATOR, -1);
        double[] values = new double[items.length];
        for (int i = 0; i < items.length; i++) {
            try {
                values[i] = Double.parseDouble(items[i]);
            } catch (NumberFormatException e) {
                throw new IOException("Item " + i + " is not a number: " + items[i], e);
            }
        }
        return values;
    }
}
