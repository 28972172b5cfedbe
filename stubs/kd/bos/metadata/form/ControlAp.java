// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.metadata.form;

public class ControlAp<T> {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
