// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
