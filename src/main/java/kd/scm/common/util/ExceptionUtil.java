/*
 * Text forms of errors: operation messages joined into one line, as CommonUtil.check throws them,
 * and full stack traces.
 */
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

/**
 * Turns errors into text.
 */
public class ExceptionUtil {

	/** The messages of the infos, joined by "; ". */
	public static String getErrorInfoDetails(List<? extends IOperateInfo> infos) {
		StringBuilder sb = new StringBuilder();
		if (infos != null) {
			for (IOperateInfo info : infos) {
				// The "; " goes only before the second and later messages, so null or empty infos
				// give "".
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(info.getMessage());
			}
		}
		return sb.toString();
	}

	public static String getStackTrace(Exception e) {
		StringWriter sw = new StringWriter();
		// Prints the trace, causes included, into memory.
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
