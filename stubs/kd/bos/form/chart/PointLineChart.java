// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/** A point-line chart that keeps what is drawn; bindData logs its series. */
public class PointLineChart extends Control {
    private final List<LineSeries> series = new ArrayList<>();
    private final Map<Position, String> margins = new EnumMap<>(Position.class);
    private Axis xAxis;
    private Axis yAxis;

    public void clearGraphic() {
        series.clear();
        xAxis = null;
        yAxis = null;
    }

    public Axis createXAxis(String name, AxisType type) {
        xAxis = new Axis(name, type);
        return xAxis;
    }

    public Axis createYAxis(String name, AxisType type) {
        yAxis = new Axis(name, type);
        return yAxis;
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
        margins.put(position, value);
    }

    public List<LineSeries> getSeries() {
        return series;
    }

    public Axis getXAxis() {
        return xAxis;
    }

    public Axis getYAxis() {
        return yAxis;
    }

    public void bindData(Object data) {
        StringBuilder s = new StringBuilder("chart: " + getKey() + " " + String.join(",", xAxis.getCategorys()));
        series.forEach(l -> s.append(" | ").append(l.getName()).append(' ').append(l.getData()));
        log(s.toString());
    }
}
