// Stand-in for the platform's entity metadata cache: reads classpath metadata/<entity>.json files.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = find(name);
        if (type == null) {
            throw new IllegalArgumentException("No metadata for entity " + name);
        }
        return type;
    }

    /** The entity type, or null when the classpath has no metadata/<name>.json. */
    public static MainEntityType find(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            try (InputStream in = loader().getResourceAsStream("metadata/" + name + ".json")) {
                if (in == null) {
                    return null;
                }
                type = parse(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            TYPES.put(name, type);
        }
        return type;
    }

    /** Every entity with a metadata/*.json file on the classpath. */
    public static List<MainEntityType> all() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> dirs = loader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    try (Stream<Path> files = Files.list(Path.of(url.toURI()))) {
                        files.forEach(f -> names.add(f.getFileName().toString()));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                    while (entries.hasMoreElements()) {
                        String entry = entries.nextElement().getName();
                        if (entry.startsWith("metadata/") && entry.indexOf('/', 9) < 0) {
                            names.add(entry.substring(9));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        List<MainEntityType> types = new ArrayList<>();
        for (String file : names) {
            if (file.endsWith(".json")) {
                types.add(getDataEntityType(file.substring(0, file.length() - 5)));
            }
        }
        return types;
    }

    private static ClassLoader loader() {
        return EntityMetadataCache.class.getClassLoader();
    }

    private static MainEntityType parse(JSONObject json) {
        MainEntityType type = new MainEntityType(json.getString("entity"), json.getString("table"));
        fill(type, json);
        return type;
    }

    /** Adds id, seq (entries only), the fields and then the entries with their own tables. */
    private static void fill(DynamicObjectType type, JSONObject json) {
        type.getProperties().add(new FieldProp("id", "long", type.getPkColumn(), null));
        if (!"fid".equals(type.getPkColumn())) {
            type.getProperties().add(new FieldProp("seq", "integer", "fseq", null));
        }
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                String name = field.getKey();
                // Each column here is always "f" plus the lower-cased field name, while the
                // platform takes each field's column from the designed metadata.
                String column = "f" + name.toLowerCase();
                if (field.getValue() instanceof JSONObject) {
                    JSONObject ref = (JSONObject) field.getValue();
                    String kind = ref.containsKey("ref") ? "ref" : "mulref";
                    type.getProperties().add(new FieldProp(name, kind, column, ref.getString(kind)));
                } else {
                    type.getProperties().add(new FieldProp(name, field.getValue().toString(), column, null));
                }
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> entry : entries.entrySet()) {
                JSONObject entryJson = (JSONObject) entry.getValue();
                String pk = "fid".equals(type.getPkColumn()) ? "fentryid" : "fdetailid";
                DynamicObjectType item = new DynamicObjectType(entry.getKey(), entryJson.getString("table"), pk);
                fill(item, entryJson);
                type.getProperties().add(new EntryProp(entry.getKey(), item));
            }
        }
    }
}
