package kd.scm.common.util;

import kd.bos.metadata.form.FormMetadata;

public class MetaDataUtil {
    /** The metadata of a form, with its control items (HTML templates among them). */
    public static FormMetadata getFormMetaData(String formId) {
        return FormMetadata.load(formId);
    }
}
