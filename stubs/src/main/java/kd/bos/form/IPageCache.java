// Stand-in for the platform's form runtime: per-page string cache.
package kd.bos.form;

public interface IPageCache {

    String getPageId();

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
