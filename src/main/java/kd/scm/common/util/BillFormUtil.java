package kd.scm.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;

public class BillFormUtil {
    /** Activates a page of a tab control, when the form has that control. */
    public static void activeTab(IFormView view, String tabKey, String pageKey) {
        Tab tab = view.getControl(tabKey);
        if (tab != null) {
            tab.activeTab(pageKey);
        }
    }

    /** The parameter that opens a dynamic form with these custom parameters. */
    public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, Object> params,
            CloseCallBack closeCallBack, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (params != null) {
            parameter.getCustomParams().putAll(params);
        }
        parameter.setCloseCallBack(closeCallBack);
        parameter.getOpenStyle().setShowType(showType);
        return parameter;
    }
}
