// Stand-in of the hosting platform: an unchecked error whose message is the error code's, {0}... filled from the arguments.
package kd.bos.exception;

import kd.bos.dataentity.resource.ResManager;

public class KDException extends RuntimeException {
    public KDException(ErrorCode errorCode, Object... args) {
        super(ResManager.loadKDString(errorCode.getMessage(), null, null, args));
    }
}
