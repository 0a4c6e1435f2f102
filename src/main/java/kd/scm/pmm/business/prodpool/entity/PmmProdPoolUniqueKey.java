package kd.scm.pmm.business.prodpool.entity;

/**
 * What makes a pool one: its goods and its protocol entry (0 when it has none); equal when both are equal.
 */
public class PmmProdPoolUniqueKey {
	private final long goodsId;
	private final long protocolEntryId;

	public PmmProdPoolUniqueKey(long goodsId, long protocolEntryId) {
		this.goodsId = goodsId;
		this.protocolEntryId = protocolEntryId;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PmmProdPoolUniqueKey)) {
			return false;
		}
		PmmProdPoolUniqueKey other = (PmmProdPoolUniqueKey) o;
		return goodsId == other.goodsId && protocolEntryId == other.protocolEntryId;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(goodsId) * 31 + Long.hashCode(protocolEntryId);
	}
}
