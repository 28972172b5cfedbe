// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.dataentity.entity;

public class LocaleString {
    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    public String getLocaleValue() {
        return text;
    }

    public String getLocaleValue_zh_CN() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
