/*
 * Stateless bean reading facilities by primary key; SUPPORTS lets it run inside or outside a
 * caller's transaction.
 */
package gov.va.med.nhin.adapter.facilitymanager;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@TransactionAttribute(TransactionAttributeType.SUPPORTS)
@Stateless(name = "FacilityManager")
public class FacilityManagerBean implements FacilityManagerLocal {
	@PersistenceContext
	private EntityManager entityManager;

	public Facility getFacilityByFacilityNumber(String facilityNumber) {
		// find returns null when no facility has that number.
		return entityManager.find(Facility.class, facilityNumber);
	}
}
