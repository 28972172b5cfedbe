// Stand-in for the platform API (kd.bos): not the real platform.
// Stand-in for the integration flow service (isc/iscb IscFlowService) that passes bills to the
// external ERP: not the real server. It records each started flow and finishes it at once.
package standin;

import java.util.ArrayList;
import java.util.List;

public class IscFlowService {
    private static final List<Object[]> FLOWS = new ArrayList<>();
    private static String refusal;

    /** Makes the server refuse every start with this message; null makes it accept again. */
    public static void refuse(String message) {
        refusal = message;
    }

    /** The started flows, {flow service code, inputs}; a flow's instance id is its place + 1. */
    public static List<Object[]> flows() {
        return FLOWS;
    }

    /** Starts the flow with these inputs and gives its instance id. */
    public Long start(String flowCode, List<Object> inputs) {
        if (refusal != null) {
            throw new IllegalStateException(refusal);
        }
        FLOWS.add(new Object[] {flowCode, new ArrayList<>(inputs)});
        return (long) FLOWS.size();
    }

    /** The state of a flow instance: "finished" once started, else "unknown". */
    public String getStatus(Long instanceId) {
        return instanceId != null && instanceId > 0 && instanceId <= FLOWS.size() ? "finished" : "unknown";
    }
}
