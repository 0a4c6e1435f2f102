// Stand-in of the hosting platform: calls a service of another app; the services the sources reach are
// stand-ins in kd.bos.host named as the service (e.g. MallGoodsService), called by method name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        try {
            for (Method m : Class.forName("kd.bos.host." + serviceName).getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return m.invoke(null, params);
                }
            }
            throw new IllegalArgumentException("no service " + cloudId + "." + appId + "." + serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
