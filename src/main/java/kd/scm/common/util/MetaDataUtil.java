package kd.scm.common.util;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;

public class MetaDataUtil {
    /** The runtime metadata of a form, with its control items (HTML templates among them). */
    public static FormMetadata getFormMetaData(String formId) {
        return MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
    }
}
