package kd.scm.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Common helpers of the operations, and the app's settings (scm-common.properties).
 */
public class CommonUtil {

	private static Properties settings;

	/** Throws a KDBizException with the error details (or the message) when the result is not successful. */
	public static void check(OperationResult result) {
		if (!result.isSuccess()) {
			String details = ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo());
			throw new KDBizException(StringUtils.isEmpty(details) ? result.getMessage() : details);
		}
	}

	/** A new record of the entity with its default values. */
	public static DynamicObject createDefaultDyn(String entity) {
		return BusinessDataServiceHelper.newDynamicObject(entity);
	}

	/** A setting of scm-common.properties, or null. */
	static synchronized String setting(String key) {
		if (settings == null) {
			Properties props = new Properties();
			try (InputStream in = CommonUtil.class.getResourceAsStream("/scm-common.properties")) {
				if (in != null) {
					props.load(in);
				}
			} catch (IOException e) {
				throw new KDBizException("scm-common.properties: " + e.getMessage());
			}
			settings = props;
		}
		return settings.getProperty(key);
	}
}
