package kd.scm.pmm.business.prodaudit.entity;

import java.util.List;

/**
 * What an audit bill is made from: the pools it covers and its business type.
 */
public class PmmCreateProdAuditByProdPoolParam {
	private List<Long> prodPoolIds;
	private String bizType;

	public List<Long> getProdPoolIds() {
		return prodPoolIds;
	}

	public void setProdPoolIds(List<Long> prodPoolIds) {
		this.prodPoolIds = prodPoolIds;
	}

	public String getBizType() {
		return bizType;
	}

	public void setBizType(String bizType) {
		this.bizType = bizType;
	}
}
