package kd.scm.sou.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.sou.formplugin.ext.AdoptionModel;

public class SouCompareAssistantBatchPlugin extends AbstractFormPlugin {
    public void setAdoptionModel(AdoptionModel adoptionModel) {
        // TODO [adopt]
    }

    public Map<String, Object> getQuoteInfoBlackMap() {
        return new HashMap<>(); // TODO [adopt]
    }
}
