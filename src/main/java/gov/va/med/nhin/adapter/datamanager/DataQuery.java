package gov.va.med.nhin.adapter.datamanager;

import java.util.List;

import javax.persistence.Query;

/**
 * A named query whose parameters are set one by one before its results are read.
 */
public class DataQuery {
	private final Query query;

	public DataQuery(Query query) {
		this.query = query;
	}

	public void setParameter(String name, Object value) {
		query.setParameter(name, value);
	}

	/**
	 * resultClass only fixes T. The list is cast without a check, so its elements are not verified
	 * against that class.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> getResults(Class<T> resultClass) {
		return (List<T>) query.getResultList();
	}
}
