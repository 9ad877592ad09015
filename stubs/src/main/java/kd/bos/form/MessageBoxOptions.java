// Stand-in for the platform's form runtime: buttons of a confirm box.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel
}
