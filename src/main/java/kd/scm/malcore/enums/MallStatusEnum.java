package kd.scm.malcore.enums;

/**
 * Mall status of goods and pools ("mallstatus").
 * UNSOLD "A" waiting to go on sale, SOLD "B" on sale; TEMPSTATUS "F" the temporary status new generated goods get;
 * SOLDOUT "D" taken down.
 */
public enum MallStatusEnum {
	UNSOLD("A"),
	SOLD("B"),
	SOLDOUT("D"),
	TEMPSTATUS("F");

	private final String val;

	MallStatusEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
