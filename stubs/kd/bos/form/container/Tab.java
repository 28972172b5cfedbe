// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
    public void activeTab(String tabKey) {
        log("activeTab: " + getKey() + " " + tabKey);
    }
}
