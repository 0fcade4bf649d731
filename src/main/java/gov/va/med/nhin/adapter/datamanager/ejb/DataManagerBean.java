/*
 * Stateless bean that wraps a named query of the injected persistence context in a DataQuery;
 * SUPPORTS joins a caller's transaction when there is one and runs without one otherwise.
 */
package gov.va.med.nhin.adapter.datamanager.ejb;

import gov.va.med.nhin.adapter.datamanager.DataQuery;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@TransactionAttribute(TransactionAttributeType.SUPPORTS)
@Stateless(name = "DataManager")
public class DataManagerBean implements DataManagerLocal {
	@PersistenceContext
	private EntityManager entityManager;

	public DataQuery getQuery(String name) {
		return new DataQuery(entityManager.createNamedQuery(name));
	}
}
