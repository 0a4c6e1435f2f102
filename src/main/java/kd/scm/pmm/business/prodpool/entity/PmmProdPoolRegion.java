package kd.scm.pmm.business.prodpool.entity;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A sale region of a pool (an address id); equal by id. addPmmPoolRegionInfo fills the ids of the regions above it.
 */
public class PmmProdPoolRegion {
	private Long id;
	private final Set<Long> parentIds = new HashSet<>();

	public PmmProdPoolRegion() {
	}

	public PmmProdPoolRegion(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Set<Long> getParentIds() {
		return parentIds;
	}

	/** This region is the other one or lies above it. */
	public boolean covers(PmmProdPoolRegion other) {
		return id != null && id != 0L && (id.equals(other.id) || other.parentIds.contains(id));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PmmProdPoolRegion && Objects.equals(id, ((PmmProdPoolRegion) o).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}
}
