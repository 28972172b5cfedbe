package kd.scm.sou.formplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.sou.formplugin.ext.AdoptionModel;

/** The compare assistant's batch work: building compare bills from an adoption model. */
public class SouCompareAssistantBatchPlugin extends AbstractFormPlugin {
    private AdoptionModel adoptionModel;

    public void setAdoptionModel(AdoptionModel adoptionModel) {
        this.adoptionModel = adoptionModel;
    }

    /** Quote rows never adopted, as field and value: rows without a tax price were not quoted. */
    public Map<String, Object> getQuoteInfoBlackMap() {
        Map<String, Object> blackMap = new HashMap<>();
        blackMap.put("materialentry.taxprice", BigDecimal.ZERO);
        return blackMap;
    }

    /** One quote row on the target for each supplier of the model's quotes: the supplier and its quote. */
    public void fillQuoteEntry(DynamicObject target) {
        Set<Object> suppliers = new HashSet<>();
        for (DynamicObject quote : adoptionModel.getQuotes()) {
            if (suppliers.add(quote.get("supplier"))) {
                DynamicObject row = target.getDynamicObjectCollection("quoentry").addNew();
                row.set("entrysupplier", quote.get("supplier"));
                row.set("quobillno", quote.get("billno"));
                row.set("quotebillid", quote.get("id"));
            }
        }
    }
}
