/*
 * JPA entity for the DOCUMENTS table, keyed by documentUniqueId. The content is kept in a LOB
 * beside its hash, size, status and MIME type, and the patient's identity and preferred facility
 * are stored with it. The named query selects by that key, so it yields at most one row.
 */
package gov.va.med.nhin.adapter.documentrepository;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A stored document. One without raw data is generated on retrieve by the named query
 * docGenQueryName, with docGenQueryParams ("a=1,b=2") as its parameters.
 */
@Entity
@Table(name = "DOCUMENTS")
@NamedQuery(name = "Document.findByDocumentUniqueId", query = "SELECT d FROM Document d WHERE d.documentUniqueId = :documentUniqueId")
public class Document implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * No setter and no generator, so the key is whatever the row holds; storeDocument's merge uses
	 * it to choose between updating that row and inserting a new one.
	 */
	@Id
	private String documentUniqueId;
	/**
	 * May be null; setRawData, setHash and setSize can then record the generated content along
	 * with its hash and length.
	 */
	@Lob
	private byte[] rawData;
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastAccessedTime;
	/**
	 * Neither this nor docGenQueryParams has a setter, so both are read from the table as stored.
	 */
	private String docGenQueryName;
	private String docGenQueryParams;
	private String hash;
	private Long size;
	private String availabilityStatus;
	private String mimeType;
	private String patientId;
	private String patientSSN;
	private String patientGivenName;
	private String patientLastName;
	private String patientPreferredFacilityNumber;
	private String patientPreferredFacilityName;
	private String formatCodeDisplayName;

	public String getDocumentUniqueId() {
		return documentUniqueId;
	}

	public byte[] getRawData() {
		return rawData;
	}

	public void setRawData(byte[] rawData) {
		this.rawData = rawData;
	}

	public Date getLastAccessedTime() {
		return lastAccessedTime;
	}

	public void setLastAccessedTime(Date lastAccessedTime) {
		this.lastAccessedTime = lastAccessedTime;
	}

	public String getDocGenQueryName() {
		return docGenQueryName;
	}

	public String getDocGenQueryParams() {
		return docGenQueryParams;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public String getAvailabilityStatus() {
		return availabilityStatus;
	}

	public void setAvailabilityStatus(String availabilityStatus) {
		this.availabilityStatus = availabilityStatus;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getPatientId() {
		return patientId;
	}

	public String getPatientSSN() {
		return patientSSN;
	}

	public String getPatientGivenName() {
		return patientGivenName;
	}

	public String getPatientLastName() {
		return patientLastName;
	}

	public String getPatientPreferredFacilityNumber() {
		return patientPreferredFacilityNumber;
	}

	public String getPatientPreferredFacilityName() {
		return patientPreferredFacilityName;
	}

	public String getFormatCodeDisplayName() {
		return formatCodeDisplayName;
	}
}
