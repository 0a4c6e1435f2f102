package kd.scm.pmm.business.purpackage.vo;

import java.math.BigDecimal;

/**
 * One goods of a purchase package to put into the cart, with its quantity and source.
 */
public class PmmPackageAddCartItemDTO {
	private long goodsId;
	private String goodsNumber;
	private BigDecimal qty;
	private String source;

	public long getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(long goodsId) {
		this.goodsId = goodsId;
	}

	public void setGoodsNumber(String goodsNumber) {
		this.goodsNumber = goodsNumber;
	}

	public BigDecimal getQty() {
		return qty;
	}

	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
