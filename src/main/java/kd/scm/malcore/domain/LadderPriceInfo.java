package kd.scm.malcore.domain;

import java.math.BigDecimal;

/**
 * One ladder price row (quantity from, quantity to, price), as the goods editor passes it in JSON.
 */
public class LadderPriceInfo {

	private BigDecimal qtyfrom;
	private BigDecimal qtyto;
	private BigDecimal ladprice;

	public BigDecimal getQtyfrom() {
		return qtyfrom;
	}

	public void setQtyfrom(BigDecimal qtyfrom) {
		this.qtyfrom = qtyfrom;
	}

	public BigDecimal getQtyto() {
		return qtyto;
	}

	public void setQtyto(BigDecimal qtyto) {
		this.qtyto = qtyto;
	}

	public BigDecimal getLadprice() {
		return ladprice;
	}

	public void setLadprice(BigDecimal ladprice) {
		this.ladprice = ladprice;
	}
}
