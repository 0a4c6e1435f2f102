package kd.scm.common.constant;

/**
 * Ids of assistant base data the bills rely on.
 */
public class BillAssistConstant {

	/** Id of the default material-group standard (bd_materialgroupstandard); the app ships it with id 1. */
	public static final long MATERIAL_STANDARD_ID = 1L;
}
