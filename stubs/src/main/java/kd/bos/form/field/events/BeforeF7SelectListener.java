// Stand-in for the platform's form runtime: hears that an F7 (lookup list) is about to open.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent e);
}
