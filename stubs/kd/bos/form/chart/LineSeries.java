// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

/** A line of a chart: its name and points; its drawing style is not kept here. */
public class LineSeries {
    private final String name;
    private List<Object> data;

    public LineSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The points added so far; null before the first. */
    public List<Object> getData() {
        return data;
    }

    public void addData(Number value) {
        if (data == null) {
            data = new ArrayList<>();
        }
        data.add(value);
    }

    public void setSmooth(boolean smooth) {
    }

    public void setPropValue(String key, Object value) {
    }
}
