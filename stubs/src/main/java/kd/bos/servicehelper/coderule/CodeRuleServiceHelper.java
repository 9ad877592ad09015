// Stand-in for the platform's code rule service: a rule is a bos_coderule row for an entity
// (bizobject) and an organisation (org 0 = every organisation) giving a prefix, the serial's
// length and the next serial; a number is the prefix plus the zero-padded serial.
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CodeRuleServiceHelper {

    /** The next number of the entity's rule for the organisation (its own rule before a general one); null when no rule applies. */
    public static synchronized String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        long org = orgId == null || orgId.isEmpty() ? 0L : Long.parseLong(orgId);
        QFilter filter = new QFilter("bizobject", "=", entityName);
        filter.and(new QFilter("org", "in", List.of(org, 0L)));
        Object ruleId;
        try (DataSet ds = QueryServiceHelper.queryDataSet(CodeRuleServiceHelper.class.getName(), "bos_coderule", "id",
                new QFilter[] {filter}, "org desc", 1)) {
            if (!ds.hasNext()) {
                return null;
            }
            ruleId = ds.next().get("id");
        }
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "bos_coderule");
        long serial = Math.max(rule.getLong("nextserial"), 1L);
        String prefix = rule.getString("prefix");
        Object length = rule.get("seriallength");
        int digits = length == null ? 1 : Math.max(((Number) length).intValue(), 1);
        String number = (prefix == null ? "" : prefix) + String.format("%0" + digits + "d", serial);
        rule.set("nextserial", serial + 1);
        ORM.create().save(rule);
        return number;
    }
}
