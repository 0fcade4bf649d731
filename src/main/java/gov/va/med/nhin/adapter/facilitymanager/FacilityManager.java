/*
 * Finds one facility by its facility number, the table's key.
 */
package gov.va.med.nhin.adapter.facilitymanager;

public interface FacilityManager {
	Facility getFacilityByFacilityNumber(String facilityNumber);
}
