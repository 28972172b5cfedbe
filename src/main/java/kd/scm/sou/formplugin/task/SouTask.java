package kd.scm.sou.formplugin.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Polls the contract flow instance (instanceId) once a second, at most time times, and feeds back
 * its last state.
 */
public class SouTask extends AbstractTask {
    /** The state of a flow instance that has ended. */
    public static final String FINISHED = "finished";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Object instanceId = params.get("instanceId");
        int time = ((Number) params.get("time")).intValue();
        Object status = null;
        for (int i = 0; i < time && !FINISHED.equals(status); i++) {
            if (i > 0) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            status = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "getStatus", instanceId);
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("instanceId", instanceId);
        result.put("status", status);
        feedbackCustomdata(result);
    }
}
