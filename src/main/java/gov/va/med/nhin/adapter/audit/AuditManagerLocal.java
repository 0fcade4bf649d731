/*
 * Local EJB view of AuditManager, the one the tests look up.
 */
package gov.va.med.nhin.adapter.audit;

import javax.ejb.Local;

@Local
public interface AuditManagerLocal extends AuditManager {
}
