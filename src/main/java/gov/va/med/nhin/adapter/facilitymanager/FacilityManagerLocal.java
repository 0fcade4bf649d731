/*
 * Local EJB view of FacilityManager, served by FacilityManagerBean.
 */
package gov.va.med.nhin.adapter.facilitymanager;

import javax.ejb.Local;

@Local
public interface FacilityManagerLocal extends FacilityManager {
}
