package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Price arithmetic.
 */
public class CalculateUtils {

	/** Price without tax: taxPrice / (1 + taxRate / 100), rounded half up to scale (tax rate in percent). */
	public static BigDecimal calPrice(BigDecimal taxPrice, BigDecimal taxRate, int scale) {
		BigDecimal factor = BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100)));
		return taxPrice.divide(factor, scale, RoundingMode.HALF_UP);
	}
}
