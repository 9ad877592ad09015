/*
 * Material attribute codes the supply and demand analysis counts on its cards: purchased and
 * collaborative parts, with the same codes as MaterialAttribute.
 */
package kd.mmc.mrp.common.enums;

public enum MaterialAttrEnum {

    PURCHASEDPART("10070"),
    COLLABORATIVEPART("10050");

    private final String value;

    MaterialAttrEnum(String value) {
        this.value = value;
    }

    /**
     * The code as stored in the materialattr fields.
     */
    public String getValue() {
        return value;
    }
}
