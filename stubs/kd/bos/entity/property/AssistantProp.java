// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
    public AssistantProp(String baseEntityId) {
        super(baseEntityId);
    }
}
