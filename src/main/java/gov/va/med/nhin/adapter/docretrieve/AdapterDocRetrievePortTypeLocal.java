/*
 * Local EJB view of the document retrieve port type, with no methods of its own.
 */
package gov.va.med.nhin.adapter.docretrieve;

import gov.hhs.fha.nhinc.adapterdocretrieve.AdapterDocRetrievePortType;

import javax.ejb.Local;

@Local
public interface AdapterDocRetrievePortTypeLocal extends AdapterDocRetrievePortType {
}
