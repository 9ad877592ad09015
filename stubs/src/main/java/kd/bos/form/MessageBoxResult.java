// Stand-in for the platform's form runtime: the answer to a confirm box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
