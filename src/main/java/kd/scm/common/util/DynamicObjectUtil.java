package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Field lists of records, read from the entity metadata.
 */
public class DynamicObjectUtil {

	/** "id" and the header fields of the entity, comma-separated; entry fields too when withEntries. */
	public static String getSelectfields(String entity, boolean withEntries) {
		return fields(BusinessDataServiceHelper.newDynamicObject(entity), "", withEntries);
	}

	/** The select list extended by "entryKey.id" and the entry's fields ("entryKey.field"); sub-entries too when withEntries. */
	public static String getEntrySelectfields(String select, String entity, String entryKey, boolean withEntries) {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectCollection(entryKey).addNew();
		return select + "," + fields(row, entryKey + ".", withEntries);
	}

	/** Key "allProList": every property name of the record's type but the primary key "id" (the list is used to copy values between records). */
	public static Map<String, List<String>> getDifferDynamicProperties(DynamicObject dyn) {
		List<String> all = new ArrayList<>();
		for (IDataEntityProperty property : dyn.getDynamicObjectType().getProperties()) {
			if (!"id".equals(property.getName())) {
				all.add(property.getName());
			}
		}
		Map<String, List<String>> result = new HashMap<>(2);
		result.put("allProList", all);
		return result;
	}

	private static String fields(DynamicObject dyn, String prefix, boolean withEntries) {
		StringBuilder sb = new StringBuilder(prefix).append("id");
		for (IDataEntityProperty property : dyn.getDynamicObjectType().getProperties()) {
			String name = property.getName();
			if (!"id".equals(name) && (withEntries || !(dyn.get(name) instanceof DynamicObjectCollection))) {
				sb.append(',').append(prefix).append(name);
			}
		}
		return sb.toString();
	}
}
