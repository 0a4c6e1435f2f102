// Stand-in of the hosting platform: the outcome of an operation (OperationServiceHelper.executeOperate):
// success, the pks of the records it went through, its messages and the plugins' custom data.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {
    private boolean success = true;
    private String message = "";
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> infos = new ArrayList<>();
    private final Map<String, String> customData = new LinkedHashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /** Host: adds a message; an error fails the result, the first error being the result's message. */
    public void addInfo(String msg, boolean error) {
        infos.add(() -> msg);
        if (error && success) {
            success = false;
            message = msg;
        }
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }
}
