/*
 * Holds a goods audit bill as PmmProdAuditServiceImpl reads it from pmm_prodaudit or builds it
 * from pools, and as createProdAuditDyn writes it back to a record.
 */
package kd.scm.pmm.business.prodaudit.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A goods audit bill (pmm_prodaudit) as the services read it: header and its goods rows.
 */
public class PmmProdAuditEntity {
	/**
	 * Null on a bill built from pools and not yet saved; saving an upload bill keys its
	 * row-to-pool links by this id.
	 */
	private Long id;
	private String billNo;
	private String bizType;
	private long supplierId;
	/**
	 * Final and created here: callers fill the rows through the getter.
	 */
	private final List<PmmProdAuditItemEntity> pmmProdAuditItemEntityList = new ArrayList<>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public String getBizType() {
		return bizType;
	}

	public void setBizType(String bizType) {
		this.bizType = bizType;
	}

	public long getSupplierId() {
		return supplierId;
	}

	public void setSupplierId(long supplierId) {
		this.supplierId = supplierId;
	}

	public List<PmmProdAuditItemEntity> getPmmProdAuditItemEntityList() {
		return pmmProdAuditItemEntityList;
	}
}
