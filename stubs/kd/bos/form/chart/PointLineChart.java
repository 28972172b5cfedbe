// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** A point-line chart that keeps its series and categories; bindData logs them. Layout is not kept. */
public class PointLineChart extends Control {
    private final List<LineSeries> series = new ArrayList<>();
    private Axis xAxis;

    public void clearGraphic() {
        series.clear();
        xAxis = null;
    }

    public Axis createXAxis(String name, AxisType type) {
        xAxis = new Axis();
        return xAxis;
    }

    public Axis createYAxis(String name, AxisType type) {
        return new Axis();
    }

    public LineSeries createSeries(String name) {
        LineSeries s = new LineSeries(name);
        series.add(s);
        return s;
    }

    public String getLegendXAlign() {
        return "center";
    }

    public void setMargin(Position position, String value) {
    }

    public void bindData(Object data) {
        StringBuilder s = new StringBuilder("chart: " + getKey() + " " + String.join(",", xAxis.getCategorys()));
        series.forEach(l -> s.append(" | ").append(l.getName()).append(' ').append(l.getData()));
        log(s.toString());
    }
}
