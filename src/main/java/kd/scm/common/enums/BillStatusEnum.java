package kd.scm.common.enums;

/**
 * Bill status: SAVE "A" (draft, also a denied bill), AUDIT "C" (an accepted bill).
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
