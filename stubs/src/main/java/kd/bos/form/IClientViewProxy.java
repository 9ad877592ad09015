// Stand-in for the platform's form runtime: the channel to the page's client; the stand-in records every call.
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String action, Object param);

    void setClientLocalStorage(String key, String value);
}
