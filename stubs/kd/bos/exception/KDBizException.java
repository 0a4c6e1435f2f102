// Stand-in of the hosting platform: an unchecked business error with a message.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(new ErrorCode("", message));
    }
}
