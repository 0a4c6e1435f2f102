package kd.scm.pmm.business.prodaudit.enums;

/**
 * Business type of a goods audit bill (pmm_prodaudit "biztype"): UPLOAD "1" lists goods, DOWNLOAD "2" delists them.
 */
public enum PmmBizTypeEnum {
	UPLOAD("1"),
	DOWNLOAD("2");

	private final String val;

	PmmBizTypeEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
