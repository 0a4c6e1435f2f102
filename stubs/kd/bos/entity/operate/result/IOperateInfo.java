// Stand-in of the hosting platform: one error, validation or warning message of an operation.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}
