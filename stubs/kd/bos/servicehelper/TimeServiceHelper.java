// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.servicehelper;

import java.util.Date;

import standin.Host;

public class TimeServiceHelper {
    public static Date now() {
        return Host.now();
    }
}
