/*
 * JPA entity with getters only: no setters, and a join column that is neither inserted nor
 * updated, so rows are only ever loaded by queries. Beside the columns Audit has, it carries
 * document title, remote organization, opt-out and details columns. Through the user role it
 * reaches OCCUPATIONS for a role name.
 */
package gov.va.med.nhin.adapter.audit;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Read-only report row over the stored audits (the AUDITS_REPORT view): the audit columns plus
 * the SSN without dashes, the test-patient flag and the user's occupation.
 */
@Entity
@Table(name = "AUDITS_REPORT")
public class AuditsReport implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * No generator; the id comes from the underlying rows, and JPA needs it to be distinct per
	 * row.
	 */
	@Id
	private Long auditId;
	@Temporal(TemporalType.TIMESTAMP)
	private Date auditTime;
	/**
	 * The field is actionName but the column is ACTION, so JPQL names actionName while SQL uses
	 * ACTION.
	 */
	@Column(name = "ACTION")
	private String actionName;
	private String documentId;
	private String documentTitle;
	private String documentSourcePatientId;
	private String optOutReasonText;
	private String organizationId;
	private String organizationName;
	private String patientId;
	private String patientSSN;
	/**
	 * In the tests 000-12-3456 reads back here as 000123456.
	 */
	private String patientSsnEx;
	private String patientGivenName;
	private String patientLastName;
	private String patientMiddleName;
	private String patientFacilityNumber;
	private String patientFacilityName;
	private String purposeForUse;
	private String remoteDocId;
	private String remoteDocRepositoryId;
	private String remoteOrganizationId;
	private String remoteOrganizationName;
	private String userId;
	private String userName;
	private String userFacilityNumber;
	private String userFacilityName;
	private String userRole;
	/**
	 * Searched by detailsSearch; in the tests " retr " finds "retrieved" and "summ" finds "viewed
	 * summary", so the search trims and matches part of the text.
	 */
	private String details;
	private String docSpecType;
	/**
	 * An Integer, so it can be null; in the tests the row with SSN 000-12-3456 reads 1.
	 */
	private Integer isTestPatient;
	private Integer matchFound;
	private Integer matchFailed;
	/**
	 * Joined on USERROLE = OCCUPATIONS.ROLECODE. Insertable and updatable false leave userRole as
	 * the only writable mapping of that column, which JPA needs when one column is mapped twice. A
	 * role with no OCCUPATIONS row, such as RN in the tests, comes back from the web service with
	 * role name Unknown.
	 */
	@ManyToOne
	@JoinColumn(name = "USERROLE", referencedColumnName = "ROLECODE", insertable = false, updatable = false)
	private Occupation occupation;

	public Long getAuditId() {
		return auditId;
	}

	public Date getAuditTime() {
		return auditTime;
	}

	public String getActionName() {
		return actionName;
	}

	public String getDocumentId() {
		return documentId;
	}

	public String getDocumentTitle() {
		return documentTitle;
	}

	public String getDocumentSourcePatientId() {
		return documentSourcePatientId;
	}

	public String getOptOutReasonText() {
		return optOutReasonText;
	}

	public String getOrganizationId() {
		return organizationId;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public String getPatientId() {
		return patientId;
	}

	public String getPatientSSN() {
		return patientSSN;
	}

	public String getPatientSsnEx() {
		return patientSsnEx;
	}

	public String getPatientGivenName() {
		return patientGivenName;
	}

	public String getPatientLastName() {
		return patientLastName;
	}

	public String getPatientMiddleName() {
		return patientMiddleName;
	}

	public String getPatientFacilityNumber() {
		return patientFacilityNumber;
	}

	public String getPatientFacilityName() {
		return patientFacilityName;
	}

	public String getPurposeForUse() {
		return purposeForUse;
	}

	public String getRemoteDocId() {
		return remoteDocId;
	}

	public String getRemoteDocRepositoryId() {
		return remoteDocRepositoryId;
	}

	public String getRemoteOrganizationId() {
		return remoteOrganizationId;
	}

	public String getRemoteOrganizationName() {
		return remoteOrganizationName;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserFacilityNumber() {
		return userFacilityNumber;
	}

	public String getUserFacilityName() {
		return userFacilityName;
	}

	public String getUserRole() {
		return userRole;
	}

	public String getDetails() {
		return details;
	}

	public String getDocSpecType() {
		return docSpecType;
	}

	public Integer getIsTestPatient() {
		return isTestPatient;
	}

	public Occupation getOccupation() {
		return occupation;
	}
}
