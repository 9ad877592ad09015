/*
 * Material attributes of the MRP module: the numeric code stored in the materialattr fields and
 * the alias shown to users (the shortage detail export and import carry the alias text).
 */
package kd.mmc.mrp.model.enums.strategy;

import kd.bos.dataentity.resource.ResManager;

public enum MaterialAttribute {

    SELFMADE(10020, "自制件", "MaterialAttribute_0"),
    OUTSOURCED(10030, "委外件", "MaterialAttribute_1"),
    PHANTOM(10040, "虚拟件", "MaterialAttribute_2"),
    COLLABORATIVE(10050, "内协件", "MaterialAttribute_3"),
    CONFIGURED(10060, "配置件", "MaterialAttribute_4"),
    PURCHASED(10070, "外购件", "MaterialAttribute_5");

    private final int code;
    private final String alias;
    private final String resourceId;

    MaterialAttribute(int code, String alias, String resourceId) {
        this.code = code;
        this.alias = alias;
        this.resourceId = resourceId;
    }

    public String getAlias() {
        return ResManager.loadKDString(alias, resourceId, "mmc-mrp-common", new Object[0]);
    }

    /**
     * The attribute with this code; an unknown code throws IllegalArgumentException.
     */
    public static MaterialAttribute valueOf(Integer code) {
        for (MaterialAttribute attribute : values()) {
            if (attribute.code == code) {
                return attribute;
            }
        }
        throw new IllegalArgumentException("Unknown material attribute code: " + code);
    }
}
