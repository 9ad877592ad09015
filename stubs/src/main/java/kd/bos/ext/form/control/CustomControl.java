// Stand-in for the platform's form runtime: a custom control that is sent data to draw.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    public void setData(Object data) {
        this.data = data;
    }
}
