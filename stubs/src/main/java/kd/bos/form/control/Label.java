// Stand-in for the platform's form runtime: a text label.
package kd.bos.form.control;

public class Label extends Control {

    public void setText(String text) {
        this.data = text;
    }
}
