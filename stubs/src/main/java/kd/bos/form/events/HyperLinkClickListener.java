// Stand-in for the platform's form runtime: hears link clicks on a report list.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
