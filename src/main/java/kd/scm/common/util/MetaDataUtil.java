package kd.scm.common.util;

import kd.bos.metadata.form.FormMetadata;

public class MetaDataUtil {
    public static FormMetadata getFormMetaData(String formId) {
        return new FormMetadata(); // TODO [detail]
    }
}
