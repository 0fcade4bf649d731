/*
 * Contract for reading and writing audits. Lookups by patient or user return Audit entities.
 * Report searches return AuditsReport rows and take arrays of values, each paired with a not flag
 * that turns inclusion into exclusion. Summaries count audits grouped by chosen fields, and
 * storeAudit writes one audit. The overloads taking GetAuditsType and GetAuditsSummaryType carry
 * the same filters for the web service in one request object.
 */
package gov.va.med.nhin.adapter.audit;

import java.util.Date;
import java.util.List;

/**
 * Business interface of the AuditManager bean.
 */
public interface AuditManager {
	/**
	 * In the tests a date range applies only when both fromDate and toDate are given; with either
	 * one null, every audit of the patient is returned.
	 */
	List<Audit> getAuditsByICN(String icn, Date fromDate, Date toDate);

	List<Audit> getAuditsByICN(String icn, Date fromDate, Date toDate, String action);

	List<AuditsReport> getAuditsByICN(String icn, Date fromDate, Date toDate, String[] actions);

	List<Audit> getAuditsByUserId(String userId, Date fromDate, Date toDate);

	GetAuditsResponseType getAudits(GetAuditsType body);

	/**
	 * In the tests a pageSize and pageNumber of -1 return every matching row; otherwise pageNumber
	 * counts from zero.
	 */
	List<AuditsReport> getAudits(Date fromDate, Date toDate, String[] patientIds, boolean notPatientIds,
			String[] organizations, boolean notOrganizations, String[] remoteOrganizations, boolean notRemoteOrganizations,
			String[] actions, boolean notActions,
			int pageSize, int pageNumber);

	List<AuditsReport> getAudits(Date fromDate, Date toDate, String[] patientIds, boolean notPatientIds,
			String[] organizations, boolean notOrganizations, String[] remoteOrganizations, boolean notRemoteOrganizations,
			String[] actions, boolean notActions,
			String detailsSearch,
			int pageSize, int pageNumber);

	/**
	 * In the tests patientTypes 1 selects real patients and 3 selects real and test patients
	 * together.
	 */
	List<AuditsReport> getAudits(Date fromDate, Date toDate,
			String[] patientIds, boolean notPatientIds,
			String[] patientSSNs, boolean notPatientSSNs,
			String[] patientGivenNames, boolean notPatientGivenNames,
			String[] patientLastNames, boolean notPatientLastNames,
			String[] purposeForUses, boolean notPurposeForUses,
			String[] patientFacilityNumbers, boolean notPatientFacilityNumbers,
			String[] organizations, boolean notOrganizations,
			String[] remoteOrganizations, boolean notRemoteOrganizations,
			String[] userIds, boolean notUserIds,
			String[] userNames, boolean notUserNames,
			String[] userFacilityNumbers, boolean notUserFacilityNumbers,
			String[] actions, boolean notActions,
			String detailsSearch,
			SortFieldsType sortFields,
			int pageSize, int pageNumber, int patientTypes);

	/**
	 * In the tests the stored time becomes the server's current time, and an audit that already
	 * has an id is updated rather than duplicated.
	 */
	void storeAudit(Audit audit);

	GetAuditsSummaryResponseType getAuditsSummary(GetAuditsSummaryType body);

	List<Object> getAuditsSummary(Date fromDate, Date toDate,
			String[] patientIds, boolean notPatientIds,
			String[] patientSSNs, boolean notPatientSSNs,
			String[] patientGivenNames, boolean notPatientGivenNames,
			String[] patientLastNames, boolean notPatientLastNames,
			String[] purposeForUses, boolean notPurposeForUse,
			String[] patientFacilityNumbers, boolean notPatientFacilityNumbers,
			String[] organizations, boolean notOrganizations,
			String[] remoteOrganizations, boolean notRemoteOrganizations,
			String[] userIds, boolean notUserIds,
			String[] userNames, boolean notUserNames,
			String[] userFacilityNumbers, boolean notUserFacilityNumbers,
			String[] actions, boolean notActions,
			String detailsSearch,
			GroupByFieldsType groupByFields, int patientType);
}
