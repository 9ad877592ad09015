// Stand-in for the platform's form runtime: the edit of a combo field; its items are what the page offers.
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {

    public void setComboItems(List<ComboItem> items) {
        this.data = items;
    }
}
