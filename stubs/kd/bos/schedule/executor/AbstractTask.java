// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

/** A task a job runs by its class name; what it feeds back is the job's result. */
public abstract class AbstractTask {
    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params);

    protected void feedbackCustomdata(Map<String, Object> data) {
        customData = data;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
