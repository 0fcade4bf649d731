/*
 * JPA entity for one row of the AUDITS table, written through its setters and read back by six
 * named queries. Each query selects by patient id (bound as :icn) or by user id, may narrow by
 * exact action and by a date range, and returns the newest audit first. BETWEEN keeps both ends of
 * the range, so an audit stamped exactly at fromDate or toDate is included. All three date queries
 * need both :fromDate and :toDate bound, so no query here covers a range open on one side.
 */
package gov.va.med.nhin.adapter.audit;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One stored audit: who did which action on which patient's document, and when.
 */
@Entity
@Table(name = "AUDITS")
@NamedQueries({
	// The :icn parameter is compared with patientId by plain equality, so it must be the stored
	// patient id itself; no wildcard applies.
	@NamedQuery(name = "Audit.findByIcn", query = "SELECT a FROM Audit a WHERE a.patientId = :icn ORDER BY a.auditTime DESC"),
	@NamedQuery(name = "Audit.findByIcnAndDate", query = "SELECT a FROM Audit a WHERE a.patientId = :icn AND a.auditTime BETWEEN :fromDate AND :toDate ORDER BY a.auditTime DESC"),
	@NamedQuery(name = "Audit.findByIcnAndAction", query = "SELECT a FROM Audit a WHERE a.patientId = :icn AND a.action = :action ORDER BY a.auditTime DESC"),
	@NamedQuery(name = "Audit.findByIcnAndActionAndDate", query = "SELECT a FROM Audit a WHERE a.patientId = :icn AND a.action = :action AND a.auditTime BETWEEN :fromDate AND :toDate ORDER BY a.auditTime DESC"),
	@NamedQuery(name = "Audit.findByUserId", query = "SELECT a FROM Audit a WHERE a.userId = :userId ORDER BY a.auditTime DESC"),
	@NamedQuery(name = "Audit.findByUserIdAndDate", query = "SELECT a FROM Audit a WHERE a.userId = :userId AND a.auditTime BETWEEN :fromDate AND :toDate ORDER BY a.auditTime DESC")
})
public class Audit implements Serializable {
	private static final long serialVersionUID = 1L;

	// Null on a new audit. With IDENTITY the database assigns the key on insert, so the value
	// exists only once the row has been written; an audit that already carries an id stands for an
	// existing row.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long auditId;
	// TIMESTAMP keeps the time of day, which both the DESC ordering and the BETWEEN bounds rely
	// on; a DATE mapping would drop it and make audits of the same day tie.
	@Temporal(TemporalType.TIMESTAMP)
	private Date auditTime;
	// Compared by equality in the action queries, e.g. "Retrieve Document"; another spelling
	// yields no rows.
	private String action;
	private String documentId;
	private String patientId;
	private String patientSSN;
	private String patientGivenName;
	private String patientLastName;
	private String patientFacilityNumber;
	private String patientFacilityName;
	private String organizationId;
	private String purposeForUse;
	// Matched by equality in findByUserId and findByUserIdAndDate, unlike the report search, where
	// the tests show a lone user id matching as a substring.
	private String userId;
	private String userName;
	private String userRole;
	private String userFacilityNumber;
	private String userFacilityName;
	private String docSpecType;

	public Long getAuditId() {
		return auditId;
	}

	public void setAuditId(Long auditId) {
		this.auditId = auditId;
	}

	public Date getAuditTime() {
		return auditTime;
	}

	public void setAuditTime(Date auditTime) {
		this.auditTime = auditTime;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public String getPatientId() {
		return patientId;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	public String getPatientSSN() {
		return patientSSN;
	}

	public void setPatientSSN(String patientSSN) {
		this.patientSSN = patientSSN;
	}

	public String getPatientGivenName() {
		return patientGivenName;
	}

	public void setPatientGivenName(String patientGivenName) {
		this.patientGivenName = patientGivenName;
	}

	public String getPatientLastName() {
		return patientLastName;
	}

	public void setPatientLastName(String patientLastName) {
		this.patientLastName = patientLastName;
	}

	public String getPatientFacilityNumber() {
		return patientFacilityNumber;
	}

	public void setPatientFacilityNumber(String patientFacilityNumber) {
		this.patientFacilityNumber = patientFacilityNumber;
	}

	public String getPatientFacilityName() {
		return patientFacilityName;
	}

	public void setPatientFacilityName(String patientFacilityName) {
		this.patientFacilityName = patientFacilityName;
	}

	public String getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(String organizationId) {
		this.organizationId = organizationId;
	}

	public String getPurposeForUse() {
		return purposeForUse;
	}

	public void setPurposeForUse(String purposeForUse) {
		this.purposeForUse = purposeForUse;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserRole() {
		return userRole;
	}

	public void setUserRole(String userRole) {
		this.userRole = userRole;
	}

	public String getUserFacilityNumber() {
		return userFacilityNumber;
	}

	public void setUserFacilityNumber(String userFacilityNumber) {
		this.userFacilityNumber = userFacilityNumber;
	}

	public String getUserFacilityName() {
		return userFacilityName;
	}

	public void setUserFacilityName(String userFacilityName) {
		this.userFacilityName = userFacilityName;
	}

	public String getDocSpecType() {
		return docSpecType;
	}

	public void setDocSpecType(String docSpecType) {
		this.docSpecType = docSpecType;
	}
}
