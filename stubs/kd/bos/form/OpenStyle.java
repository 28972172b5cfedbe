// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.form;

/** How a form is shown; every form opens the same way here. */
public class OpenStyle {
    public void setShowType(ShowType showType) {
    }
}
