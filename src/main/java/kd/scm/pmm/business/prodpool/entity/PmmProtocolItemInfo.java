package kd.scm.pmm.business.prodpool.entity;

/**
 * The protocol entry a pool sells under, with the protocol's bill number.
 */
public class PmmProtocolItemInfo {
	private long protocolEntryId;
	private String protocolBillNo;

	public long getProtocolEntryId() {
		return protocolEntryId;
	}

	public void setProtocolEntryId(long protocolEntryId) {
		this.protocolEntryId = protocolEntryId;
	}

	public String getProtocolBillNo() {
		return protocolBillNo;
	}

	public void setProtocolBillNo(String protocolBillNo) {
		this.protocolBillNo = protocolBillNo;
	}
}
