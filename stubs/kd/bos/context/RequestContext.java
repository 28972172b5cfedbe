// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.context;

import standin.Host;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Host.user();
    }

    public String getUserId() {
        return String.valueOf(Host.user());
    }
}
