// Stand-in for the platform's form runtime: how a shown form is opened.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal
}
