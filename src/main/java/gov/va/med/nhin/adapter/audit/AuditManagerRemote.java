/*
 * Remote EJB view of AuditManager, with no methods of its own.
 */
package gov.va.med.nhin.adapter.audit;

import javax.ejb.Remote;

@Remote
public interface AuditManagerRemote extends AuditManager {
}
