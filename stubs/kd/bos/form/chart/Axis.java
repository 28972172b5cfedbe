// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.form.chart;

public class Axis {
    private String[] categorys = new String[0];

    public String[] getCategorys() {
        return categorys;
    }

    public void setCategorys(String[] categorys) {
        this.categorys = categorys;
    }
}
