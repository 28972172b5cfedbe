// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import standin.FormRun;

/** The job's progress form. The stand-in scheduler runs the task at once, in the caller's thread. */
public class JobForm {
    /**
     * Opens the job form with the job's parameters, runs its task by class name and closes the
     * form with the task's result, which the opener hears through the job's close callback.
     */
    public static void dispatch(JobFormInfo info, IFormView view) {
        JobInfo job = info.getJobInfo();
        FormShowParameter form = new FormShowParameter();
        form.setFormId("bos_jobform");
        form.getCustomParams().putAll(job.getParams());
        form.setCloseCallBack(info.getCloseCallBack());
        view.showForm(form);
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), job.getParams());
            FormRun jobForm = ((FormRun) view).child();
            jobForm.returnDataToParent(task.getCustomData());
            jobForm.close();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("task " + job.getTaskClassname(), e);
        }
    }
}
