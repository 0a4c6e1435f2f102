package kd.scm.common.enums;

/**
 * Bill status: SAVE "A" (draft, as the sources set it back on deny), AUDIT "C" (the status accepted bills get).
 */
public enum BillStatusEnum {
	SAVE("A"),
	AUDIT("C");

	private final String val;

	BillStatusEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
