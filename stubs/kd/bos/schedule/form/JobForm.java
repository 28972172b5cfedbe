// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;

public class JobForm {
    public static void dispatch(JobFormInfo info, IFormView view) {
        // TODO [contract]
    }
}
