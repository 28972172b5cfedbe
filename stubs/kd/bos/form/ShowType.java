// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NonModal, Floating, InContainer
}
