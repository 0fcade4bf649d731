/*
 * Local EJB view of DocumentRepository, served by DocumentRepositoryBean.
 */
package gov.va.med.nhin.adapter.documentrepository;

import javax.ejb.Local;

@Local
public interface DocumentRepositoryLocal extends DocumentRepository {
}
