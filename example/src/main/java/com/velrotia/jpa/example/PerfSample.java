package com.velrotia.jpa.example;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.velrotia.jpa.AddTableSuffix;
import com.velrotia.jpa.impl.OneDayTableSuffixCreatorImpl;

/**
 * One table a day: each day's wrapper suffixes "perfsample" with its day, and the index creator
 * indexes it on (GatherTime, UniqueId, ClazzType).
 */
@Entity
@Table(name = "perfsample")
@AddTableSuffix(creatorFactory = OneDayTableSuffixCreatorImpl.class)
public class PerfSample implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key: merging id 1 again on the same day replaces that day's row.
	 */
	@Id
	public Long uniqueId;

	/**
	 * TIMESTAMP keeps the time of day as well as the date, which a gathered sample needs.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	public Date gatherTime;

	public String clazzType;

	public Double value;

	@Override
	public String toString() {
		return "PerfSample[" + uniqueId + ", " + clazzType + ", " + value + ", " + gatherTime + "]";
	}
}
