package kd.scm.malcore.enums;

/**
 * Region restriction of a pool ("regionrestriction"); ALL_REGIONS "1": sold in every region.
 */
public enum MalRegionRestriction {
	ALL_REGIONS("1");

	private final String val;

	MalRegionRestriction(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
