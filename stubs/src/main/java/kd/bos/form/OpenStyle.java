// Stand-in for the platform's form runtime: open style of a shown form.
package kd.bos.form;

public class OpenStyle {

    public void setShowType(ShowType showType) {
    }
}
