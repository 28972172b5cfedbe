package kd.scm.common.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUtil {
    /** The orgs where the current user holds the view right on bills of the entity (perm_userright). */
    public static List<Long> getAllPurViewPermissionOrgs(String entity) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId()).and("entity", "=", entity)
                .and("permitem", "=", "view");
        return DynamicObjectUtil.col2ListId(QueryServiceHelper.query("perm_userright", "org", filter.toArray()), "org");
    }
}
