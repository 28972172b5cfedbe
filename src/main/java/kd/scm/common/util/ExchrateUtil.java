package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ExchrateUtil {
    /**
     * The org's base currency and exchange-rate table, under baseCurrencyID and
     * exchangeRateTableID; null when the org has no rate table.
     */
    public static Map<String, Long> getCurrencyAndExRateTable(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "id,currency,exratetable");
        if (org == null || org.getLong("exratetable_id") == 0L) {
            return null;
        }
        Map<String, Long> result = new HashMap<>(2);
        result.put("baseCurrencyID", org.getLong("currency_id"));
        result.put("exchangeRateTableID", org.getLong("exratetable_id"));
        return result;
    }
}
