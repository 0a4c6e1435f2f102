package kd.scm.malcore.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Goods-class standards of the mall platforms.
 */
public class MalGoodsClassStandardUtil {

	/** The platform of the admission (pmm_ecadmit) whose goods-class standard has the number, "" when none has it. */
	public static String getPlatformByGoodsClassStandardNumber(String number) {
		DynamicObjectCollection admits = QueryServiceHelper.query("pmm_ecadmit", "platform",
				new QFilter("standard.number", "=", number).toArray());
		return admits.isEmpty() ? "" : admits.get(0).getString("platform");
	}
}
