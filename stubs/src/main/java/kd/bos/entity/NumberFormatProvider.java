// Stand-in for the platform's number formatting used by report export (no formatting rules are needed here).
package kd.bos.entity;

public class NumberFormatProvider {
}
