// Stand-in for the platform's form metadata: reads classpath forms/<formId>.json (plug-ins, query plug-in,
// model fields, designed report columns, control keys, operations).
package kd.bos.form.meta;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;

public class FormMeta {

    private static final Map<String, FormMeta> CACHE = new ConcurrentHashMap<>();

    public final String id;
    public final String name;
    public final String query;
    public final List<String> plugins = new ArrayList<>();
    public final Map<String, Field> fields = new LinkedHashMap<>();
    public final Map<String, String> controls = new LinkedHashMap<>();
    public final List<String> operations = new ArrayList<>();
    /** Keys of the controls that are disabled when the page opens. */
    public final List<String> disabled = new ArrayList<>();
    /** Entity of every base-data column, by column key (groups searched too). */
    public final Map<String, String> columnEntities = new LinkedHashMap<>();
    /** Base-data property columns, by column key: {the base-data column of the same row, the property they show}. */
    public final Map<String, String[]> columnProperties = new LinkedHashMap<>();
    private final JSONArray columns;

    private FormMeta(JSONObject json) {
        id = json.getString("id");
        name = json.containsKey("name") ? json.getString("name") : id;
        query = json.getString("query");
        if (json.containsKey("plugins")) {
            plugins.addAll(json.getJSONArray("plugins").toJavaList(String.class));
        }
        if (json.containsKey("fields")) {
            for (Object o : json.getJSONArray("fields")) {
                JSONObject f = (JSONObject) o;
                Field field = new Field(f.getString("key"), f.getString("type"), f.getString("entity"), f.get("default"));
                field.required = f.getString("required");
                fields.put(field.key, field);
            }
        }
        if (json.containsKey("controls")) {
            json.getJSONObject("controls").forEach((k, v) -> controls.put(k, String.valueOf(v)));
        }
        if (json.containsKey("operations")) {
            operations.addAll(json.getJSONArray("operations").toJavaList(String.class));
        }
        if (json.containsKey("disabled")) {
            disabled.addAll(json.getJSONArray("disabled").toJavaList(String.class));
        }
        columns = json.containsKey("columns") ? json.getJSONArray("columns") : new JSONArray();
        collectEntities(columns);
    }

    public static FormMeta get(String formId) {
        return CACHE.computeIfAbsent(formId, FormMeta::load);
    }

    private static FormMeta load(String formId) {
        String path = "forms/" + formId + ".json";
        try (InputStream in = FormMeta.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("no form metadata " + path);
            }
            return new FormMeta(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fresh column objects of the designed columns, in order. */
    public List<AbstractReportColumn> newColumns() {
        List<AbstractReportColumn> list = new ArrayList<>();
        for (Object o : columns) {
            list.add(newColumn((JSONObject) o));
        }
        return list;
    }

    private static AbstractReportColumn newColumn(JSONObject c) {
        String type = c.getString("type");
        AbstractReportColumn column;
        if ("group".equals(type)) {
            ReportColumnGroup group = new ReportColumnGroup();
            if (c.containsKey("children")) {
                for (Object child : c.getJSONArray("children")) {
                    group.getChildren().add(newColumn((JSONObject) child));
                }
            }
            column = group;
        } else {
            ReportColumn reportColumn = "decimal".equals(type) ? new DecimalReportColumn() : new ReportColumn();
            reportColumn.setFieldType(type);
            reportColumn.setHyperlink(c.getBooleanValue("hyperlink"));
            column = reportColumn;
        }
        column.setFieldKey(c.getString("key"));
        String caption = c.getString("caption");
        column.setCaption(new LocaleString(caption == null ? c.getString("key") : caption));
        return column;
    }

    private void collectEntities(JSONArray list) {
        for (Object o : list) {
            JSONObject c = (JSONObject) o;
            if ("basedata".equals(c.getString("type"))) {
                columnEntities.put(c.getString("key"), c.getString("entity"));
            } else if ("basedataprop".equals(c.getString("type"))) {
                columnProperties.put(c.getString("key"), new String[]{c.getString("refcolumn"), c.getString("property")});
            } else if (c.containsKey("children")) {
                collectEntities(c.getJSONArray("children"));
            }
        }
    }

    /** A model field; also the property named in propertyChanged. */
    public static class Field {

        public final String key;
        public final String type;
        public final String entity;
        public final Object defaultValue;
        /** Caption of a must-input filter field, named in the tip of a search without it; null otherwise. */
        public String required;

        public Field(String key, String type, String entity, Object defaultValue) {
            this.key = key;
            this.type = type == null ? "text" : type;
            this.entity = entity;
            this.defaultValue = defaultValue;
        }

        public String getName() {
            return key;
        }
    }
}
