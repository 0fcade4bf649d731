package gov.va.med.nhin.adapter.datamanager;

/**
 * Callers set parameters on the returned query, then read its results.
 */
public interface DataManager {
	/**
	 * @param name the name of a named query of the persistence unit
	 */
	DataQuery getQuery(String name);
}
