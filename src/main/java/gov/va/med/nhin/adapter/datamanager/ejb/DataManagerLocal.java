/*
 * Local EJB view of DataManager, served by DataManagerBean.
 */
package gov.va.med.nhin.adapter.datamanager.ejb;

import gov.va.med.nhin.adapter.datamanager.DataManager;

import javax.ejb.Local;

@Local
public interface DataManagerLocal extends DataManager {
}
