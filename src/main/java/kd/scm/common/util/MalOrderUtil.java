package kd.scm.common.util;

/**
 * Mall version settings.
 */
public class MalOrderUtil {

	/** Whether the default (standard) mall version runs: setting mal.defaultversion of scm-common.properties. */
	public static boolean getDefaultMalVersion() {
		return Boolean.parseBoolean(CommonUtil.setting("mal.defaultversion"));
	}
}
