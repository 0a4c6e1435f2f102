// Stand-in of the hosting platform: the request's context, one tenant and one user for the run (kd.bos.host.Host).
package kd.bos.context;

import kd.bos.host.Host;

public class RequestContext {
    public static RequestContext get() {
        return new RequestContext();
    }

    public static RequestContext getOrCreate() {
        return new RequestContext();
    }

    public long getUserId() {
        return Host.userId;
    }

    public long getCurrUserId() {
        return Host.userId;
    }

    public String getTenantId() {
        return Host.tenantId;
    }

    public String getTraceId() {
        return "trace-" + Host.tenantId;
    }
}
