package kd.scm.common.ecapi.enums;

/**
 * Mall platforms a goods or an admission belongs to (stored as "platform" / "source").
 * Values: self "1" (generated self goods get source "1"), JD "2", Suning "3", XFS "4", ZKH "5".
 */
public enum EcPlatformEnum {
	ECPLATFORM_SELF("1", "自营"),
	ECPLATFORM_JD("2", "京东"),
	ECPLATFORM_SUNING("3", "苏宁"),
	ECPLATFORM_XFS("4", "鑫方盛"),
	ECPLATFORM_ZKH("5", "震坤行");

	private final String val;
	private final String name;

	EcPlatformEnum(String val, String name) {
		this.val = val;
		this.name = name;
	}

	public String getVal() {
		return val;
	}

	public String getName() {
		return name;
	}

	/** The platform of the value, or null when none has it. */
	public static EcPlatformEnum fromVal(String val) {
		for (EcPlatformEnum platform : values()) {
			if (platform.val.equals(val)) {
				return platform;
			}
		}
		return null;
	}
}
