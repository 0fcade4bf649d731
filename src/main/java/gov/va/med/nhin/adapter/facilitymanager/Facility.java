package gov.va.med.nhin.adapter.facilitymanager;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A facility and the home community id it answers for.
 */
@Entity
@Table(name = "FACILITIES")
public class Facility implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The key that getFacilityByFacilityNumber looks up.
	 */
	@Id
	private String facilityNumber;
	private String facilityName;
	private String homeCommunityId;

	public String getHomeCommunityId() {
		return homeCommunityId;
	}

	/**
	 * The home community id as requests carry it: "urn:oid:" before the bare id.
	 */
	public String getFullHomeCommunityId() {
		// For example, "1.2.3" becomes "urn:oid:1.2.3". A null id becomes "urn:oid:null".
		return "urn:oid:" + homeCommunityId;
	}
}
