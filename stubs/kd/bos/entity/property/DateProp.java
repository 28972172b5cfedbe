// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.entity.property;

import java.text.SimpleDateFormat;

public class DateProp extends DateTimeProp {
    @Override
    public SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}
