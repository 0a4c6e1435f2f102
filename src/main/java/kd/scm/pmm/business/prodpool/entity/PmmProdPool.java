/*
 * Holds one pool in the shape the conflict check compares. getPmmProdPool sets the plain fields
 * through setters and appends org ids and regions to the lists returned by getOrgIdList and
 * getRegions, so those lists start empty instead of null. addPmmPoolRegionInfo later fills the
 * regions in place with parent ids.
 */
package kd.scm.pmm.business.prodpool.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A pool (pmm_prodpool) as the conflict check sees it: goods, protocol entry, price period, sale scope and regions.
 */
public class PmmProdPool {
	private Long prodPoolId;
	private Long productId;
	private PmmGoodsInfo pmmGoodsInfo = new PmmGoodsInfo();
	private Long protocolId = 0L;
	/**
	 * Starts as an empty entry, so getUniqueKey on a pool that was never read yields protocol
	 * entry 0 rather than failing.
	 */
	private PmmProtocolItemInfo pmmProtocolItemInfo = new PmmProtocolItemInfo();
	/**
	 * A null date leaves that end of the price period open in the overlap test; e.g. a null
	 * invalidDate overlaps every pool that starts later.
	 */
	private Date effectDate;
	private Date invalidDate;
	/**
	 * Only Boolean.TRUE counts as visible to all; null acts like false when scopes are compared.
	 */
	private Boolean goodVisible;
	private List<Long> orgIdList = new ArrayList<>();
	/**
	 * A blank value or the all-regions value makes the regions list irrelevant to the check.
	 */
	private String regionRestriction;
	private List<PmmProdPoolRegion> regions = new ArrayList<>();

	public Long getProdPoolId() {
		return prodPoolId;
	}

	public void setProdPoolId(Long prodPoolId) {
		this.prodPoolId = prodPoolId;
	}

	public Long getProductId() {
		return productId;
	}

	public void setProductId(Long productId) {
		this.productId = productId;
	}

	public PmmGoodsInfo getPmmGoodsInfo() {
		return pmmGoodsInfo;
	}

	public void setPmmGoodsInfo(PmmGoodsInfo pmmGoodsInfo) {
		this.pmmGoodsInfo = pmmGoodsInfo;
	}

	public Long getProtocolId() {
		return protocolId;
	}

	public void setProtocolId(Long protocolId) {
		this.protocolId = protocolId;
	}

	public PmmProtocolItemInfo getPmmProtocolItemInfo() {
		return pmmProtocolItemInfo;
	}

	public void setPmmProtocolItemInfo(PmmProtocolItemInfo pmmProtocolItemInfo) {
		this.pmmProtocolItemInfo = pmmProtocolItemInfo;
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

	public Boolean getGoodVisible() {
		return goodVisible;
	}

	public void setGoodVisible(Boolean goodVisible) {
		this.goodVisible = goodVisible;
	}

	/**
	 * Writes the same field as setGoodVisible.
	 */
	public void setIsGoodVisible(Boolean goodVisible) {
		this.goodVisible = goodVisible;
	}

	public List<Long> getOrgIdList() {
		return orgIdList;
	}

	public void setOrgIdList(List<Long> orgIdList) {
		this.orgIdList = orgIdList;
	}

	public String getRegionRestriction() {
		return regionRestriction;
	}

	public void setRegionRestriction(String regionRestriction) {
		this.regionRestriction = regionRestriction;
	}

	public List<PmmProdPoolRegion> getRegions() {
		return regions;
	}

	public void setRegions(List<PmmProdPoolRegion> regions) {
		this.regions = regions;
	}
}
