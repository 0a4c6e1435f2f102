// Stand-in of the hosting platform: the answer of an import's save: success and the ids of the stored rows.
package kd.bos.entity.api;

public class ApiResult {
    private final boolean success;
    private final Object data;

    public ApiResult(boolean success, Object data) {
        this.success = success;
        this.data = data;
    }

    public boolean getSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }
}
