package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stores goods data changed outside an operation.
 */
public class SRMStoreDataTraceHelper {

	/** Saves the records as they are. */
	public static void saveStoreData(DynamicObject[] dataEntities) {
		SaveServiceHelper.save(dataEntities);
	}
}
