// Stand-in for the platform's data model: field values of one page, typed by the form's fields. A base-data
// field holds the loaded object, a multi base-data field a collection whose items hold it under fbasedataid.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.meta.FormMeta;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Holds one page's field values in memory, converting each value through the field's type on
 * construction and on setValue. Base-data values are loaded by id, multi base-data values become a
 * collection of items, and text is parsed for date, boolean, integer and decimal fields, a blank
 * giving null except for text, combo and mulcombo fields. A change fires the listener only once
 * one is set and only when the converted value differs from the old one.
 */
public class DataModel implements IDataModel {

    private final Map<String, FormMeta.Field> fields;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Consumer<PropertyChangedArgs> listener;

    /** Creates the new data: every field gets its default (or empty) value, no events fire. */
    public DataModel(Map<String, FormMeta.Field> fields) {
        this.fields = fields;
        for (FormMeta.Field f : fields.values()) {
            values.put(f.key, convert(f, f.defaultValue));
        }
    }

    /** From now on every change fires propertyChanged through the listener. */
    public void setListener(Consumer<PropertyChangedArgs> listener) {
        this.listener = listener;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public FormMeta.Field getField(String key) {
        return fields.get(key);
    }

    @Override
    public Object getValue(String key) {
        return values.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        FormMeta.Field field = fields.get(key);
        Object newValue = field == null ? value : convert(field, value);
        Object oldValue = values.put(key, newValue);
        if (listener != null && !Objects.equals(oldValue, newValue)) {
            FormMeta.Field property = field == null ? new FormMeta.Field(key, null, null, null) : field;
            listener.accept(new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(newValue)}));
        }
    }

    private static Object convert(FormMeta.Field field, Object value) {
        switch (field.type) {
            case "basedata":
                return value == null || "".equals(value) ? null : BusinessDataServiceHelper.loadSingle(toId(value), field.entity);
            case "mulbasedata":
                DynamicObjectCollection items = new DynamicObjectCollection();
                for (Object v : asList(value)) {
                    DynamicObject obj = v == null ? null : BusinessDataServiceHelper.loadSingle(toId(v), field.entity);
                    if (obj != null) {
                        DynamicObject item = new DynamicObject();
                        item.set("fbasedataid", obj);
                        item.set("fbasedataid_id", obj.getPkValue());
                        items.add(item);
                    }
                }
                return items;
            default:
                return value instanceof String ? parse(field.type, ((String) value).trim()) : value;
        }
    }

    /** Values typed in by the host arrive as text. */
    private static Object parse(String type, String text) {
        if (text.isEmpty() && !"text".equals(type) && !"combo".equals(type) && !"mulcombo".equals(type)) {
            return null;
        }
        switch (type) {
            case "date":
                return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
            case "boolean":
                return Boolean.valueOf(text);
            case "integer":
                return Integer.valueOf(text);
            case "decimal":
                return new BigDecimal(text);
            default:
                return text;
        }
    }

    private static Collection<?> asList(Object value) {
        if (value == null) {
            return List.of();
        }
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof String) {
            return Arrays.stream(((String) value).split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
        }
        return List.of(value);
    }

    public static Object toId(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            return Long.valueOf(((String) value).trim());
        }
        return value;
    }
}
