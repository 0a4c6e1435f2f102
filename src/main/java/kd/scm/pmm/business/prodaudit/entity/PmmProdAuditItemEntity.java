/*
 * One audit row: the goods, its protocol entry and pool, and the price period and regions it asks
 * for. Goods id plus protocol entry id form the key that matches the row to its pool; a zero id
 * means no reference and is written as null.
 */
package kd.scm.pmm.business.prodaudit.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One goods row of an audit bill: the goods, its protocol entry and pool, and the price period and regions it asks for.
 */
public class PmmProdAuditItemEntity {
	/**
	 * Zero for rows built from pools, which have no bill row yet.
	 */
	private long entryId;
	private long goodsId;
	private String goodsNumber;
	private long protocolId;
	private long protocolEntryId;
	/**
	 * Saving an upload bill rewrites this link on the bill when the key finds a different pool.
	 */
	private long prodPoolId;
	private Date effectDate;
	private Date invalidDate;
	/**
	 * Rows read from a bill fall back to ALL_REGIONS "1" when their address JSON lacks a value.
	 */
	private String regionRestriction;
	/**
	 * Filled through the getter; read from and written to "addressIds" of the row's address JSON.
	 */
	private final List<Long> regionIds = new ArrayList<>();

	public long getEntryId() {
		return entryId;
	}

	public void setEntryId(long entryId) {
		this.entryId = entryId;
	}

	public long getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(long goodsId) {
		this.goodsId = goodsId;
	}

	public String getGoodsNumber() {
		return goodsNumber;
	}

	public void setGoodsNumber(String goodsNumber) {
		this.goodsNumber = goodsNumber;
	}

	public long getProtocolId() {
		return protocolId;
	}

	public void setProtocolId(long protocolId) {
		this.protocolId = protocolId;
	}

	public long getProtocolEntryId() {
		return protocolEntryId;
	}

	public void setProtocolEntryId(long protocolEntryId) {
		this.protocolEntryId = protocolEntryId;
	}

	public long getProdPoolId() {
		return prodPoolId;
	}

	public void setProdPoolId(long prodPoolId) {
		this.prodPoolId = prodPoolId;
	}

	public Date getEffectDate() {
		return effectDate;
	}

	public void setEffectDate(Date effectDate) {
		this.effectDate = effectDate;
	}

	public Date getInvalidDate() {
		return invalidDate;
	}

	public void setInvalidDate(Date invalidDate) {
		this.invalidDate = invalidDate;
	}

	public String getRegionRestriction() {
		return regionRestriction;
	}

	public void setRegionRestriction(String regionRestriction) {
		this.regionRestriction = regionRestriction;
	}

	public List<Long> getRegionIds() {
		return regionIds;
	}
}
