package kd.scm.pmm.business.prodpool.entity;

/**
 * Outcome of a pool conflict check: success, or the message naming the goods in conflict.
 */
public class PmmProdPoolCheckResult {
	private final boolean success;
	private final String errorMsg;

	public PmmProdPoolCheckResult(boolean success, String errorMsg) {
		this.success = success;
		this.errorMsg = errorMsg;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
