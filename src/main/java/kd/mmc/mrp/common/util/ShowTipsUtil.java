/*
 * Builds the tip shown when required fields are missing, naming all of them at once.
 */
package kd.mmc.mrp.common.util;

import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;

public class ShowTipsUtil {

    private ShowTipsUtil() {
    }

    /**
     * Example: the names 计划运算号 and 物料编码 give 请填写“计划运算号”、“物料编码”。
     */
    public static String appendShowTips(String... fieldNames) {
        StringJoiner names = new StringJoiner("、");
        for (String fieldName : fieldNames) {
            names.add("“" + fieldName + "”");
        }
        return String.format(ResManager.loadKDString("请填写%s。", "ShowTipsUtil_0", "mmc-mrp-common", new Object[0]), names);
    }
}
