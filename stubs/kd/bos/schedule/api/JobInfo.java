// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.schedule.api;

import java.util.Map;

/** A job: the task class it runs with its parameters; its id, app, name and type are not kept here. */
public class JobInfo {
    private String taskClassname;
    private Map<String, Object> params;

    public void setId(String id) {
    }

    public void setAppId(String appId) {
    }

    public void setName(String name) {
    }

    public void setJobType(JobType jobType) {
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
