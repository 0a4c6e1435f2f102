package kd.scm.pmm.business.prodpool.entity;

/**
 * The goods of a pool: id and number (the number names the goods in messages).
 */
public class PmmGoodsInfo {
	private Long goodsId;
	private String goodsNumber;

	public void setGoodsId(Long goodsId) {
		this.goodsId = goodsId;
	}

	public String getGoodsNumber() {
		return goodsNumber;
	}

	public void setGoodsNumber(String goodsNumber) {
		this.goodsNumber = goodsNumber;
	}
}
