// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A line of a chart: its name, points and drawing properties. */
public class LineSeries {
    private final String name;
    private List<Object> data;
    private final Map<String, Object> props = new HashMap<>();
    private boolean smooth;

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

    public boolean isSmooth() {
        return smooth;
    }

    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }

    public Object getPropValue(String key) {
        return props.get(key);
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }
}
