// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import standin.FormRun;

/** A control of a form; what it shows goes to the form's log. */
public class Control {
    private String key;
    private IFormView view;

    public void init(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    protected void log(String line) {
        ((FormRun) view).addLog(line);
    }
}
