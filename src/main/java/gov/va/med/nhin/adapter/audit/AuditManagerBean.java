package gov.va.med.nhin.adapter.audit;

import gov.va.med.nhin.adapter.utils.NullChecker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.xml.datatype.DatatypeFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audit query and storage service, exposed both as a SOAP endpoint and as a stateless EJB with
 * local and remote views. Filtered queries are built as JPQL against the AuditsReport entity.
 */
@WebService(serviceName = "AuditManagerService",
portName = "AuditManagerPort",
endpointInterface = "gov.va.med.nhin.adapter.audit.AuditManagerPortType",
wsdlLocation = "META-INF/wsdl/AuditManager.wsdl",
targetNamespace = "urn:gov:va:med:nhin:adapter:audit")
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
@Stateless(name="AuditManager", mappedName = "AuditManager")
public class AuditManagerBean implements AuditManagerRemote, AuditManagerLocal, AuditManagerPortType {
	
	private final static Logger logger = LoggerFactory.getLogger(AuditManagerBean.class.getName());
	
	private EntityManager entityManager;
	/**
	 * The container injects the persistence context through this setter.
	 */
	@PersistenceContext	
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	
	
	}
		
    /** 
     * Gets all audits for the given patient.  If specified,
     * restricts query to only those audits that took place in the given
     * timeframe
     * @param icn patient ICN to query for
     * @param fromDate starting date to query within (inclusive)
     * @param toDate ending date to query within (inclusive)
     * @return List<Audit> containing all matching audits
     */
	public List<Audit> getAuditsByICN(String icn, Date fromDate, Date toDate)
	{
		Query query;	
		// The date-bounded query is used only when both dates are given. If just one is given,
		// dates are ignored and all of the patient's audits are returned. The other ICN and user
		// ID lookups below follow the same rule.
		if((fromDate!=null) && (toDate!=null))
		{
			query=entityManager.createNamedQuery("Audit.findByIcnAndDate");
			query.setParameter("fromDate", fromDate);
			query.setParameter("toDate", toDate);
		}
		else
		{
			query = entityManager.createNamedQuery("Audit.findByIcn");
		}
		query.setParameter("icn", icn);
		
		return query.getResultList();
	}

    /** 
     * Gets all audits for the given patient within a valid time span for the 
     * given action
     * @param icn patient ICN to query for
     * @param fromDate starting date to query within (inclusive)
     * @param toDate ending date to query within (inclusive)
     * @param action action to query for
     * @return List<Audit> containing all matching audits
     */
    public List<Audit> getAuditsByICN(String icn, Date fromDate, Date toDate, String action) {
		Query query;	
		if((fromDate!=null) && (toDate!=null))
		{
			query=entityManager.createNamedQuery("Audit.findByIcnAndActionAndDate");
			query.setParameter("fromDate", fromDate);
			query.setParameter("toDate", toDate);
		}
		else
		{
			query = entityManager.createNamedQuery("Audit.findByIcnAndAction");
		}
		query.setParameter("icn", icn);
		query.setParameter("action", action);
		
		return query.getResultList();
	}

    /** 
     * Gets all audits for the given patient within a valid time span matching
     * one of the given actions.
     * @param icn patient ICN to query for
     * @param fromDate starting date to query within (inclusive)
     * @param toDate ending date to query within (inclusive)
     * @param actions actions to query for
     * @return List<AuditsReport> containing all matching audit reports
     */
    public List<AuditsReport> getAuditsByICN(String icn, Date fromDate, Date toDate, String[] actions) {
		// Passes pageSize -1, which turns paging off. The overload it calls adds patientTypes 3,
		// so both real and test patients are included.
		return getAudits(fromDate, toDate, new String[] {icn}, false, null, false, null, false, actions, false, -1, -1);
	}

    /** 
     * Gets all audits for the given user
     * @param userId user id to query for
     * @param fromDate starting date to query within (inclusive)
     * @param toDate ending date to query within (inclusive)
     * @return List<Audit> containing all matching audits
     */
    public List<Audit> getAuditsByUserId(String userId, Date fromDate, Date toDate) {
		Query query;	
		if((fromDate!=null) && (toDate!=null))
		{
			query=entityManager.createNamedQuery("Audit.findByUserIdAndDate");
			query.setParameter("fromDate", fromDate);
			query.setParameter("toDate", toDate);
		}
		else
		{
			query = entityManager.createNamedQuery("Audit.findByUserId");
		}
		query.setParameter("userId", userId);
		
		return query.getResultList();
	}    

	/** 
	 * Gets all audits based on various search parameters
	 * @param body object containing all search parameters
	 * @return GetAuditsResponseType containing all properties of the report
	 */
	public GetAuditsResponseType getAudits(GetAuditsType body)
	{
		GetAuditsResponseType ret = new GetAuditsResponseType();
		Date fromDate=null, toDate=null;
		String[] patientIds=null, patientSSNs=null, patientGivenNames=null, patientLastNames=null, 
			patientFacilityNumbers=null, organizations=null, remoteOrganizations=null, 
			userIds=null, userNames=null, userFacilityNumbers=null, actions=null;
		String purposeForUses[]=null;
		String details=null;
		boolean notPatientIds=false, notPatientSSNs=false, notPatientGivenNames=false, notPatientLastNames=false, 
			notPatientFacilityNumbers=false, notOrganizations=false, notRemoteOrganizations=false, 
			notUserIds=false, notUserNames=false, notUserFacilityNumbers=false, notActions=false, notPurposeForUses=false;
		int pageSize=-1, pageNumber=0;
		SortFieldsType sortFields=null;
		// Defaults to 2, so a request that leaves patientTypes out gets only test patients. The
		// overloads below pass 3, and getAuditsSummary(body) defaults to 3.
		int patientTypes=2;

		try
		{
			if (body.getFromDate()!=null) fromDate = body.getFromDate().toGregorianCalendar().getTime();
			if (body.getToDate()!=null) toDate = body.getToDate().toGregorianCalendar().getTime();

			if (body.getPatientIds()!=null)
			{
				patientIds = body.getPatientIds().getValue().toArray(new String[body.getPatientIds().getValue().size()]);
				notPatientIds = body.getPatientIds().isNotIn();
			}
			if (body.getPatientSSNs()!=null)
			{
				patientSSNs = body.getPatientSSNs().getValue().toArray(new String[body.getPatientSSNs().getValue().size()]);
				notPatientSSNs = body.getPatientSSNs().isNotIn();
			}
			if (body.getPatientGivenNames()!=null)
			{
				patientGivenNames = body.getPatientGivenNames().getValue().toArray(new String[body.getPatientGivenNames().getValue().size()]);
				notPatientGivenNames = body.getPatientGivenNames().isNotIn();
			}
			if (body.getPatientLastNames()!=null)
			{
				patientLastNames = body.getPatientLastNames().getValue().toArray(new String[body.getPatientLastNames().getValue().size()]);
				notPatientLastNames = body.getPatientLastNames().isNotIn();
			}
			if (body.getPurposeForUses()!=null)
			{
				purposeForUses = body.getPurposeForUses().getValue().toArray(new String[body.getPurposeForUses().getValue().size()]);
				notPurposeForUses = body.getPurposeForUses().isNotIn();
			}
			if (body.getPatientFacilityNumbers()!=null)
			{
				patientFacilityNumbers = body.getPatientFacilityNumbers().getValue().toArray(new String[body.getPatientFacilityNumbers().getValue().size()]);
				notPatientFacilityNumbers = body.getPatientFacilityNumbers().isNotIn();
			}
			if (body.getOrganizationIds()!=null)
			{
				organizations = body.getOrganizationIds().getValue().toArray(new String[body.getOrganizationIds().getValue().size()]);
				notOrganizations = body.getOrganizationIds().isNotIn();
			}
			if (body.getRemoteOrganizationIds()!=null)
			{
				remoteOrganizations = body.getRemoteOrganizationIds().getValue().toArray(new String[body.getRemoteOrganizationIds().getValue().size()]);
				notRemoteOrganizations = body.getRemoteOrganizationIds().isNotIn();
			}
			if (body.getUserIds()!=null)
			{
				userIds = body.getUserIds().getValue().toArray(new String[body.getUserIds().getValue().size()]);
				notUserIds = body.getUserIds().isNotIn();
			}
			if (body.getUserNames()!=null)
			{
				userNames = body.getUserNames().getValue().toArray(new String[body.getUserNames().getValue().size()]);
				notUserNames = body.getUserNames().isNotIn();
			}
			if (body.getUserFacilityNumbers()!=null)
			{
				userFacilityNumbers = body.getUserFacilityNumbers().getValue().toArray(new String[body.getUserFacilityNumbers().getValue().size()]);
				notUserFacilityNumbers = body.getUserFacilityNumbers().isNotIn();
			}
			// Actions are collected only when the list has at least one entry. The ActionType
			// string value is what is matched against actionName.
			if (body.getActions()!=null && body.getActions().getValue().size()>0)
			{
				actions = new String[body.getActions().getValue().size()];
				for (int i=0; i<actions.length; i++)
				{
					try
					{
						actions[i] = body.getActions().getValue().get(i).value();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					
				}
				notActions = body.getActions().isNotIn();
			}
			details = body.getDetails();
			if (body.getPatientTypes()!=null)
			{
				patientTypes = body.getPatientTypes();
			}
			
			// Without page info the whole result comes back as one page, numbered 0.
			if (body.getPageInfo()!=null)
			{
				PageInfoType pageInfo = body.getPageInfo();
				pageSize = pageInfo.getPageSize();
				pageNumber = pageInfo.getPageNumber();
			}
			else
			{
				pageSize = -1;
				pageNumber = 0;
			}
			
			// Sort fields are forwarded only when at least one is present; otherwise the default
			// newest-first order applies.
			if (body.getSortFields()!=null && !NullChecker.isNullOrEmpty(body.getSortFields().getSortField()))
			{
				sortFields = body.getSortFields();
			}
	
			List<AuditsReport> audits = getAudits(fromDate, toDate, patientIds, notPatientIds, 
					patientSSNs, notPatientSSNs, patientGivenNames, notPatientGivenNames, patientLastNames, notPatientLastNames,
					purposeForUses, notPurposeForUses, 
					patientFacilityNumbers, notPatientFacilityNumbers, organizations, notOrganizations, 
					remoteOrganizations, notRemoteOrganizations, userIds, notUserIds, 
					userNames, notUserNames, userFacilityNumbers, notUserFacilityNumbers, actions, notActions, 
					details, sortFields, pageSize, pageNumber, patientTypes);
	
			PageInfoType pageInfo = new PageInfoType();
			// Reports how many rows were actually returned, not the size asked for. A last page
			// holding 12 rows with pageSize 50 reports 12. When paging is off (-1) it is the full
			// result size.
			pageInfo.setPageSize(pageSize!=-1?Math.min(pageSize, audits.size()):audits.size());
			pageInfo.setPageNumber(pageNumber);
			// The total is counted with the same filters but with no sorting or paging. This lets
			// the caller work out the page count, for example 130 rows at 50 per page is 3 pages.
			pageInfo.setTotalSize(getAuditsCount(
					fromDate, toDate, patientIds, notPatientIds, 
					patientSSNs, notPatientSSNs, patientGivenNames, notPatientGivenNames, 
					patientLastNames, notPatientLastNames, purposeForUses, notPurposeForUses, 
					patientFacilityNumbers, notPatientFacilityNumbers, organizations, 
					notOrganizations, remoteOrganizations, notRemoteOrganizations, userIds, 
					notUserIds, userNames, notUserNames, userFacilityNumbers, notUserFacilityNumbers, actions, notActions, 
					details, patientTypes));
			ret.setPageInfo(pageInfo);
	
			if (!NullChecker.isNullOrEmpty(audits))
			{
				DatatypeFactory df = DatatypeFactory.newInstance();
				AuditsType auditsType = new AuditsType();
				ret.setAudits(auditsType);
				for (AuditsReport audit : audits)
				{
					AuditType auditType = new AuditType();
					auditType.setAuditId(audit.getAuditId().longValue());
					auditType.setAction(ActionType.fromValue(audit.getActionName()));
					// Audit times are rendered in UTC, whatever the server's default time zone.
					Calendar auditTime = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
					auditTime.setTime(audit.getAuditTime());
					auditType.setAuditTime(df.newXMLGregorianCalendar((GregorianCalendar)auditTime));
					auditType.setDocumentId(audit.getDocumentId());
					auditType.setDocumentTitle(audit.getDocumentTitle());
					auditType.setSourcePatientId(audit.getDocumentSourcePatientId());
					auditType.setOptOutReason(audit.getOptOutReasonText());
					auditType.setOrganizationId(audit.getOrganizationId());
					auditType.setOrganizationName(audit.getOrganizationName());
					auditType.setPatientId(audit.getPatientId());
					auditType.setPatientSSN(audit.getPatientSSN());
					auditType.setPatientGivenName(audit.getPatientGivenName());
					auditType.setPatientLastName(audit.getPatientLastName());
					auditType.setPatientMiddleName(audit.getPatientMiddleName());
					auditType.setPatientFacilityNumber(audit.getPatientFacilityNumber());
					auditType.setPatientFacilityName(audit.getPatientFacilityName());
					auditType.setPurposeForUse(audit.getPurposeForUse());
					auditType.setRemoteDocumentId(audit.getRemoteDocId());
					auditType.setRemoteDocumentRepositoryId(audit.getRemoteDocRepositoryId());
					auditType.setRemoteOrganizationId(audit.getRemoteOrganizationId());
					auditType.setRemoteOrganizationName(audit.getRemoteOrganizationName());
					auditType.setUserId(audit.getUserId());
					auditType.setUserName(audit.getUserName());
					auditType.setUserFacilityNumber(audit.getUserFacilityNumber());
					auditType.setUserFacilityName(audit.getUserFacilityName());
					auditType.setUserRole(audit.getUserRole());
					// Audits with no occupation report the role name "Unknown".
					if(audit.getOccupation() != null)
						auditType.setRoleName(audit.getOccupation().getRoleName());
					else
						auditType.setRoleName("Unknown");
					auditType.setDetails(audit.getDetails());
					auditType.setDocSpecType(audit.getDocSpecType());
					auditsType.getAudit().add(auditType);
				}
			}
		}
		catch (Throwable t)
		{
			// Any failure is rethrown as UnsupportedOperationException with the original as its
			// cause. This includes a bad sort field or a query error. Callers see no partial
			// response.
			throw new UnsupportedOperationException("There was an error process this request.", t);
		}
		
		return ret;
	}

	/** 
	 * Gets a subset of audits based on the parameters given
	 * @param fromDate starting date to query within (inclusive)
	 * @param toDate ending date to query within (inclusive)
	 * @param patientIds patient IDs to query for
	 * @param notPatientIds if true, query all audits not for the given patient IDs
	 * @param organizations organization IDs to query for
	 * @param notOrganizations if true, query all audits not using the given organization ID
	 * @param remoteOrganizations remote organization IDs to query for
	 * @param notRemoteOrganizations if true, query all audits not using the given remote organization ID
	 * @param actions actions to query for
	 * @param notActions if true, return a list that does not contain the specified actions
	 * @param pageSize number of records per page
	 * @param pageNumber page number to get
	 * @return List<AuditsReport> list of audit reports
	 */
	@SuppressWarnings("unchecked")
	public List<AuditsReport> getAudits(Date fromDate, Date toDate, String[] patientIds, boolean notPatientIds, 
			String[] organizations, boolean notOrganizations, String[] remoteOrganizations, boolean notRemoteOrganizations, 
			String[] actions, boolean notActions, 
			int pageSize, int pageNumber)
	{
		// Fills every filter this overload does not take with null or false, so those filters add
		// no condition. It also applies no details search and the default sort, and includes both
		// real and test patients.
		return getAudits(fromDate, toDate, patientIds, notPatientIds, 
				null, false, null, false, null, false,
				null, false, 
				null, false, organizations, notOrganizations, 
				remoteOrganizations, notRemoteOrganizations, null, false, 
				null, false, null, false, actions, notActions, 
				null, null, pageSize, pageNumber, 3);
	}

	/** 
	 * Gets a subset of audits based on the parameters given
	 * @param fromDate starting date to query within (inclusive)
	 * @param toDate ending date to query within (inclusive)
	 * @param patientIds patient IDs to query for
	 * @param notPatientIds if true, query all audits not for the given patient IDs
	 * @param organizations organization IDs to query for
	 * @param notOrganizations if true, query all audits not using the given organization ID
	 * @param remoteOrganizations remote organization IDs to query for
	 * @param notRemoteOrganizations if true, query all audits not using the given remote organization ID
	 * @param actions actions to query for
	 * @param notActions if true, return a list that does not contain the specified actions
	 * @param detailsSearch text to search for in the details
	 * @param pageSize number of records per page
	 * @param pageNumber page number to get
	 * @return List<AuditsReport> list of audit reports
	 */
	@SuppressWarnings("unchecked")
	public List<AuditsReport> getAudits(Date fromDate, Date toDate, String[] patientIds, boolean notPatientIds, 
			String[] organizations, boolean notOrganizations, String[] remoteOrganizations, boolean notRemoteOrganizations, 
			String[] actions, boolean notActions, 
			String detailsSearch,
			int pageSize, int pageNumber)
	{
		// Same as the overload above, but with a details substring search.
		return getAudits(fromDate, toDate, patientIds, notPatientIds, 
				null, false, null, false, null, false,
				null, false, 
				null, false, organizations, notOrganizations, 
				remoteOrganizations, notRemoteOrganizations, null, false, 
				null, false, null, false, actions, notActions, 
				detailsSearch, null, pageSize, pageNumber, 3);
	}

	/**
	 * Maps request field names (FieldType values) to AuditsReport property paths. It is used both
	 * for sorting and for grouping. A field is sortable or groupable only if it has an entry here.
	 */
	private static final Map<String,String> fields = new HashMap<String,String>();
	static
	{
		fields.put("auditTime","a.auditTime");
		fields.put("action","a.actionName");
		fields.put("userId","a.userId");
		fields.put("userName","a.userName");
		fields.put("userFacilityNumber","a.userFacilityNumber");
		fields.put("organizationId","a.organizationId");
		fields.put("organizationName","a.organizationName");
		fields.put("patientId","a.patientId");
		fields.put("patientSSN","a.patientSSN");
		fields.put("patientLastName","a.patientLastName");
		fields.put("patientGivenName","a.patientGivenName");
		fields.put("patientMiddleName","a.patientMiddleName");
		fields.put("patientFacilityNumber","a.patientFacilityNumber");
		fields.put("patientFacilityName","a.patientFacilityName");
		fields.put("purposeForUse","a.purposeForUse");
		fields.put("remoteOrganizationId","a.remoteOrganizationId");
		fields.put("remoteOrganizationName","a.remoteOrganizationName");
		fields.put("optOutReason","a.optOutReasonText");
		fields.put("documentId","a.documentId");
		fields.put("documentTitle","a.documentTitle");
	}
	
	/** 
	 * Gets a subset of audits based on the parameters given
	 * @param fromDate starting date to query within (inclusive)
	 * @param toDate ending date to query within (inclusive)
	 * @param patientIds patient IDs to query for
	 * @param notPatientIds if true, query all audits not for the given patient IDs
	 * @param patientSSNs patient SSNs to query for
	 * @param notPatientSSNs if true, query all audits not for the given patient SSNs
	 * @param patientGivenNames patient given names to query for
	 * @param notPatientGivenNames if true, query all audits not for the given patient given names
	 * @param patientLastNames patient last names to query for
	 * @param notPatientLastNames if true, query all audits not for the given patient last names
	 * @param purposeForUses purposes for use to query for
	 * @param notPurposeForUses if true, query all audits not having the given purposes for use
	 * @param patientFacilityNumbers patient facility numbers to query for
	 * @param notPatientFacilityNumbers if true, query all audits not having the given patient facility numbers
	 * @param organizations organization IDs to query for
	 * @param notOrganizations if true, query all audits not using the given organization ID
	 * @param remoteOrganizations remote organization IDs to query for
	 * @param notRemoteOrganizations if true, query all audits not using the given remote organization ID
	 * @param userIds user IDs to query for
	 * @param notUserIds if true, query for all audits that do not have the given user IDs
	 * @param userNames user names to query for
	 * @param notUserNames if true, query for all audits that do not have the given user names
	 * @param userFacilityNumbers user facility numbers to query for
	 * @param notUserFacilityNumbers if true, query for all audits that do not have the given user facility numbers
	 * @param actions actions to query for
	 * @param notActions if true, return a list that does not contain the specified actions
	 * @param detailsSearch text to search for in the details
	 * @param sortFields list of sort criterias
	 * @param pageSize number of records per page
	 * @param pageNumber page number to get
	 * @param patientTypes 1 for real patients, 2 for test patients, 3 for both
	 * @return List<AuditsReport> list of audit reports
	 */
	@SuppressWarnings("unchecked")
	public List<AuditsReport> getAudits(Date fromDate, Date toDate, 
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
			int pageSize, int pageNumber, int patientTypes)
	{
		HashMap<String,Object> setParams = new HashMap<String,Object>();
		String whereClause = buildWhereClause(fromDate, toDate, 
				patientIds, notPatientIds, 
				patientSSNs, notPatientSSNs, 
				patientGivenNames, notPatientGivenNames, 
				patientLastNames, notPatientLastNames, 
				purposeForUses, notPurposeForUses, 
				patientFacilityNumbers, notPatientFacilityNumbers, 
				organizations, notOrganizations, 
				remoteOrganizations, notRemoteOrganizations, 
				userIds, notUserIds, 
				userNames, notUserNames,
				userFacilityNumbers, notUserFacilityNumbers, 
				actions, notActions, detailsSearch, patientTypes, setParams);
		
		String orderByClause = null;
		//	Build a query string from list of sort fields
		if (sortFields!=null && !NullChecker.isNullOrEmpty(sortFields.getSortField()))
		{
			for (SortFieldType sortField : sortFields.getSortField())
			{
				String field = null;
				// Sort fields must be keys of the fields map. A missing or unknown field throws,
				// so only the mapped property paths are ever concatenated into the query text.
				// Through getAudits(body) this surfaces as the wrapped
				// UnsupportedOperationException.
				if (sortField.getField()==null || (field=fields.get(sortField.getField().value()))==null)
				{
					throw new RuntimeException("Invalid field name was used as sortField.");
				}
				else
				{
					if (orderByClause==null)
						orderByClause = "ORDER BY ";
					else
						orderByClause += ",";
					// Sort fields are applied in request order; each one without DESC sorts
					// ascending. Example: auditTime DESC, then userId gives "ORDER BY a.auditTime
					// DESC,a.userId ASC".
					orderByClause += field + (sortField.getDirection()==SortDirection.DESC? " DESC":" ASC");
				}
			}
		}
		else
		{
			// Without sort fields, results come newest first.
			orderByClause = "ORDER BY a.auditTime DESC";
		}
		
		String q = "SELECT a FROM AuditsReport a " + whereClause + " " + orderByClause;
	   
        logger.trace("Query: {}",q);

		Query query = entityManager.createQuery(q);
			
		if (pageSize>0)
		{
			if (pageNumber>=0)
			{
				// pageNumber is zero-based. pageSize 50 with pageNumber 2 returns rows 100-149 of
				// the sorted result. A negative pageNumber skips paging but still sets the fetch
				// size. pageSize 0 or less returns every matching row.
				query.setFirstResult(pageNumber*pageSize);
				query.setMaxResults(pageSize);
			}
			// The EclipseLink fetch-size hint matches the JDBC fetch size to the page. Without
			// paging it fetches 1000 rows per round trip.
			query.setHint("eclipselink.jdbc.fetch-size", pageSize);
		}
		else query.setHint("eclipselink.jdbc.fetch-size", 1000);
		
		for (Map.Entry<String, Object> entry : setParams.entrySet())
			query.setParameter(entry.getKey(), entry.getValue());
		
		return query.getResultList();
	}

	/**
	 * Counts every record matching the same filters as getAudits, ignoring sorting and paging.
	 */
	private int getAuditsCount(Date fromDate, Date toDate, 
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
			String detailsSearch, int patientTypes)
	{
		HashMap<String,Object> setParams = new HashMap<String,Object>();
		String whereClause = buildWhereClause(fromDate, toDate, 
				patientIds, notPatientIds, 
				patientSSNs, notPatientSSNs, 
				patientGivenNames, notPatientGivenNames, 
				patientLastNames, notPatientLastNames, 
				purposeForUses, notPurposeForUses, 
				patientFacilityNumbers, notPatientFacilityNumbers, 
				organizations, notOrganizations, 
				remoteOrganizations, notRemoteOrganizations, 
				userIds, notUserIds, 
				userNames, notUserNames,
				userFacilityNumbers, notUserFacilityNumbers, 
				actions, notActions, detailsSearch, patientTypes, setParams);
		
		String qCount = "SELECT COUNT(a) FROM AuditsReport a " + whereClause;
		logger.trace("Query: {}",qCount);
		
		Query countQuery = entityManager.createQuery(qCount);
		for (Map.Entry<String, Object> entry : setParams.entrySet())
			countQuery.setParameter(entry.getKey(), entry.getValue());
		
		Object countObj = countQuery.getSingleResult();
		
		int count = 0;
	    // The COUNT result type can differ by provider, so both Long and Integer are accepted. Any
	    // other type leaves count at 0. A Long above Integer.MAX_VALUE is narrowed to int.
	    if (countObj instanceof Long) 
	    {
	    	count = ((Long) countObj).intValue();
	    	logger.trace("long count {}:", count);
	    }
	    if (countObj instanceof Integer) 
	    {
	    	count = (Integer) countObj;
	    	logger.trace("int count {}:", count);
	    }
		return count;
	}
	
	/**
	 * Builds the shared WHERE text and fills setParams with every named parameter it references.
	 * Each value gets its own name: the field prefix plus its index, such as icn0, icn1. So the
	 * names never clash, and each list can be any length. Filters with null or empty input are
	 * left out. It returns an empty string when no filter applies, and all filters are joined with
	 * AND. getAudits, getAuditsCount and getAuditsSummary each call it with a fresh map, so the
	 * list query and the count query always filter the same way.
	 */
	private String buildWhereClause(Date fromDate, Date toDate, 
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
			String detailsSearch, int patientTypes, 
			HashMap<String,Object> setParams)
	{
		StringBuffer whereClause = new StringBuffer();
		
		if(fromDate != null)
		{
			// Both date bounds are inclusive, and each applies on its own. A request with only
			// fromDate is open-ended on the other side.
			appendWhereClause(whereClause, "a.auditTime >= :fromDate");
			setParams.put("fromDate", fromDate);
		}
		if(toDate != null)
		{
			appendWhereClause(whereClause, "a.auditTime <= :toDate");
			setParams.put("toDate", toDate);
		}
		if(!NullChecker.isNullOrEmpty(patientIds))
		{
			// Example: patientIds {"A","B","C"} gives "a.patientId in (:icn0,:icn1,:icn2)". The
			// list opens here with the first name, and the loop adds the rest before the closing
			// parenthesis.
			if(!notPatientIds)
				appendWhereClause(whereClause, "a.patientId in (:icn0");
			else
				appendWhereClause(whereClause, "a.patientId not in (:icn0");
			setParams.put("icn0", patientIds[0]);
			for(int i=1; i < patientIds.length; ++i)
			{
				whereClause.append(",:icn").append(i);
				setParams.put("icn"+i, patientIds[i]);
			}
			whereClause.append(')');
		}
		
		if(!NullChecker.isNullOrEmpty(patientSSNs))
		{
			if(!notPatientSSNs)
				appendWhereClause(whereClause, "a.patientSSN in (:patientSSN0");
			else
				appendWhereClause(whereClause, "a.patientSSN not in (:patientSSN0");
			setParams.put("patientSSN0", patientSSNs[0]);
			for(int i=1; i < patientSSNs.length; ++i)
			{
				whereClause.append(",:patientSSN").append(i);
				setParams.put("patientSSN"+i, patientSSNs[i]);
			}
			whereClause.append(')');
		}

		if(!NullChecker.isNullOrEmpty(patientGivenNames))
		{
			if(!notPatientGivenNames)
				appendWhereClause(whereClause, "UPPER(a.patientGivenName) in (:patientGivenName0");
			else
				appendWhereClause(whereClause, "UPPER(a.patientGivenName) not in (:patientGivenName0");
			// Given names are compared case-insensitively: the column is uppercased in the query
			// and every value here. Last names, purpose for use, and patient and user facility
			// numbers are handled the same way. Patient IDs, SSNs and actions are compared exactly
			// as given.
			setParams.put("patientGivenName0", patientGivenNames[0].toUpperCase());
			for(int i=1; i < patientGivenNames.length; ++i)
			{
				whereClause.append(",:patientGivenName").append(i);
				setParams.put("patientGivenName"+i, patientGivenNames[i].toUpperCase());
			}
			whereClause.append(')');
		}

		if(!NullChecker.isNullOrEmpty(patientLastNames))
		{
			if(!notPatientLastNames)
				appendWhereClause(whereClause, "UPPER(a.patientLastName) in (:patientLastName0");
			else
				appendWhereClause(whereClause, "UPPER(a.patientLastName) not in (:patientLastName0");
			setParams.put("patientLastName0", patientLastNames[0].toUpperCase());
			for(int i=1; i < patientLastNames.length; ++i)
			{
				whereClause.append(",:patientLastName").append(i);
				setParams.put("patientLastName"+i, patientLastNames[i].toUpperCase());
			}
			whereClause.append(')');
		}

		if(!NullChecker.isNullOrEmpty(purposeForUses))
		{
			if(!notPurposeForUses)
				appendWhereClause(whereClause, "UPPER(a.purposeForUse) in (:purposeForUse0");
			else
				appendWhereClause(whereClause, "UPPER(a.purposeForUse) not in (:purposeForUse0");
			setParams.put("purposeForUse0", purposeForUses[0].toUpperCase());
			for(int i=1; i < purposeForUses.length; ++i)
			{
				whereClause.append(",:purposeForUse").append(i);
				setParams.put("purposeForUse"+i, purposeForUses[i].toUpperCase());
			}
			whereClause.append(')');
		}
		
		if(!NullChecker.isNullOrEmpty(patientFacilityNumbers))
		{
			if(!notPatientFacilityNumbers)
				appendWhereClause(whereClause, "UPPER(a.patientFacilityNumber) in (:patientFacilityNumber0");
			else
				appendWhereClause(whereClause, "UPPER(a.patientFacilityNumber) not in (:patientFacilityNumber0");
			setParams.put("patientFacilityNumber0", patientFacilityNumbers[0].toUpperCase());
			for(int i=1; i < patientFacilityNumbers.length; ++i)
			{
				whereClause.append(",:patientFacilityNumber").append(i);
				setParams.put("patientFacilityNumber"+i, patientFacilityNumbers[i].toUpperCase());
			}
			whereClause.append(')');
		}

		// Organization and remote organization filters form one parenthesized group whose parts
		// are joined with OR, not AND. So a record matches if either list matches. The group is
		// added with the usual WHERE/AND prefix. Example with organizations {"1.2%"} and
		// remoteOrganizations {"3.%"}: "(a.organizationId like :organization0 OR
		// a.remoteOrganizationId like :remoteOrganization0)".
		if(!NullChecker.isNullOrEmpty(organizations) || !NullChecker.isNullOrEmpty(remoteOrganizations))
		{
			// The "(" goes into whereClause while the inner terms are built in a separate buffer.
			// This lets the inner buffer start empty, so its first term gets no " OR " prefix.
			appendWhereClause(whereClause, "(");
			StringBuffer inClause = new StringBuffer();
			if(!NullChecker.isNullOrEmpty(organizations))
			{
				if(!notOrganizations)
					appendWhereClause(inClause, "a.organizationId like :organization0", "", " OR ");
				else
					appendWhereClause(inClause, "not (a.organizationId like :organization0", "", " OR ");

				setParams.put("organization0", organizations[0]);
				for(int i=1; i < organizations.length; ++i)
				{
					inClause.append(" OR a.organizationId like :organization").append(i);
					setParams.put("organization"+i, organizations[i]);
				}
				if (notOrganizations)
					inClause.append(')');
			}
			
			if(!NullChecker.isNullOrEmpty(remoteOrganizations))
			{
				if(!notRemoteOrganizations)
					appendWhereClause(inClause, "a.remoteOrganizationId like :remoteOrganization0", "", " OR ");
				else
					appendWhereClause(inClause, "not (a.remoteOrganizationId like :remoteOrganization0", "", " OR ");

				setParams.put("remoteOrganization0", remoteOrganizations[0]);
				for(int i=1; i < remoteOrganizations.length; ++i)
				{
					inClause.append(" OR a.remoteOrganizationId LIKE :remoteOrganization").append(i);
					setParams.put("remoteOrganization"+i, remoteOrganizations[i]);
				}
				if (notRemoteOrganizations)
					inClause.append(')');
			}
			whereClause.append(inClause).append(")");
		}
		
		if(!NullChecker.isNullOrEmpty(userIds))
		{
			if(!notUserIds)
			{
				// A single non-negated user ID is matched as a case-insensitive substring: LIKE
				// with % added on both sides at the next step. Several IDs are matched exactly
				// with IN. So {"smith"} matches "JSMITH1", but {"smith","jones"} matches only
				// those two exact IDs. User names below follow the same rule.
				if (userIds.length==1)
					appendWhereClause(whereClause, "UPPER(a.userId) like (:userId0");
				else
					appendWhereClause(whereClause, "UPPER(a.userId) in (:userId0");
			}
			else
				appendWhereClause(whereClause, "UPPER(a.userId) not in (:userId0");
			if (userIds.length==1 && !notUserIds)
				setParams.put("userId0", "%" + userIds[0].toUpperCase() + "%");
			else
				setParams.put("userId0", userIds[0].toUpperCase());
			for(int i=1; i < userIds.length; ++i)
			{
				whereClause.append(",:userId").append(i);
				setParams.put("userId"+i, userIds[i].toUpperCase());
			}
			whereClause.append(")");
		}
		
		if(!NullChecker.isNullOrEmpty(userNames))
		{
			if(!notUserNames)
			{
				if (userNames.length==1)
					appendWhereClause(whereClause, "UPPER(a.userName) like (:userName0");
				else
					appendWhereClause(whereClause, "UPPER(a.userName) in (:userName0");
			}
			else
				appendWhereClause(whereClause, "UPPER(a.userName) not in (:userName0");
			if (userNames.length==1 && !notUserNames)
				setParams.put("userName0", "%" + userNames[0].toUpperCase() + "%");
			else
				setParams.put("userName0", userNames[0].toUpperCase());
			for(int i=1; i < userNames.length; ++i)
			{
				whereClause.append(",:userName").append(i);
				setParams.put("userName"+i, userNames[i].toUpperCase());
			}
			whereClause.append(")");
		}
		
		if(!NullChecker.isNullOrEmpty(userFacilityNumbers))
		{
			if(!notUserFacilityNumbers)
				appendWhereClause(whereClause, "UPPER(a.userFacilityNumber) in (:userFacilityNumber0");
			else
				appendWhereClause(whereClause, "UPPER(a.userFacilityNumber) not in (:userFacilityNumber0");

			setParams.put("userFacilityNumber0", userFacilityNumbers[0].toUpperCase());
			for(int i=1; i < userFacilityNumbers.length; ++i)
			{
				whereClause.append(",:userFacilityNumber").append(i);
				setParams.put("userFacilityNumber"+i, userFacilityNumbers[i].toUpperCase());
			}
			whereClause.append(")");
		}
		
		if(!NullChecker.isNullOrEmpty(actions))
		{
			if(!notActions)
				appendWhereClause(whereClause, "a.actionName in (:action0");
			else
				appendWhereClause(whereClause, "a.actionName not in (:action0");
			setParams.put("action0", actions[0]);
			for(int i=1; i < actions.length; ++i)
			{
				whereClause.append(",:action").append(i);
				setParams.put("action"+i, actions[i]);
			}
			whereClause.append(")");
		}
		
		// (patientTypes == 1)  Real Patient
		// (patientTypes == 2)  Test Patient
		// (patientTypes == 3)  Both Patient
		if (patientTypes == 1) 
		{
			appendWhereClause(whereClause, " (a.patientSsnEx is null or "
					+ " (substring(a.patientSsnEx, 1, 3) != '000' and "
					+ "  substring(a.patientSsnEx, 1, 3) != '666' and "
					+ "  substring(a.patientSsnEx, 1, 1) != '9'   and "
					+ "  substring(a.patientSsnEx, 4, 2) != '00'  and "
					+ "  substring(a.patientSsnEx, 6, 4) != '0000') )");
		} 
		else if (patientTypes == 2)
		{
			appendWhereClause(whereClause, " (a.patientSsnEx is not null and "
					+ " (substring(a.patientSsnEx, 1, 3) = '000' or "
					+ "  substring(a.patientSsnEx, 1, 3) = '666' or "
					+ "  substring(a.patientSsnEx, 1, 1) = '9'   or "
					+ "  substring(a.patientSsnEx, 4, 2) = '00'  or "
					+ "  substring(a.patientSsnEx, 6, 4) = '0000') )");
		}
		
		if (detailsSearch != null) 
		{
			// The search text is trimmed and wrapped in %, so it matches anywhere in details. A
			// blank string becomes "%%", which matches every record with non-null details. A null
			// detailsSearch adds no condition.
			String search = "%"+detailsSearch.trim()+"%"; 
			appendWhereClause(whereClause, "a.details LIKE :search");
			setParams.put("search", search);
		}
		
		return whereClause.toString();
	}
	
	private void appendWhereClause(StringBuffer buffer, String str)
	{
		appendWhereClause(buffer, str, "WHERE ", " AND ");
	}
	
	/**
	 * Puts empty before the first fragment and notEmpty before each later one. With the defaults
	 * this gives "WHERE a ... AND b ... AND c". The organization group passes "" and " OR " so its
	 * terms are OR-ed inside the parentheses.
	 */
	private void appendWhereClause(StringBuffer buffer, String str, String empty, String notEmpty)
	{
		if(buffer.length() > 0)
			buffer.append(notEmpty);
		else
			buffer.append(empty);
		buffer.append(str);
	}
	
	/** 
     * Stores an excerpt of audit information for various action/instances for the given user & patient
     * @param audit entity to store
     */
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void storeAudit(Audit audit)
	{
		audit.setAuditTime(new Date());
		// The audit time is always overwritten with the server clock before saving, so a
		// caller-supplied time is never stored. A null ID persists a new row; any other ID merges
		// onto the existing one.
		if(audit.getAuditId()==null)
		{
			entityManager.persist(audit);
		}
		else
		{
			entityManager.merge(audit);
		}
	}
	
	/** 
	 * Gets a summary of audits based on the parameters given
	 * @param body object containing all search parameters
	 * @return GetAuditsSummaryResponseType containing the audit summaries
	 */
	public GetAuditsSummaryResponseType getAuditsSummary(GetAuditsSummaryType body)
	{
		GetAuditsSummaryResponseType ret = new GetAuditsSummaryResponseType();
		Date fromDate=null, toDate=null;
		String[] patientIds=null, patientSSNs=null, patientGivenNames=null, patientLastNames=null, 
			patientFacilityNumbers=null, organizations=null, remoteOrganizations=null, 
			userIds=null, userNames=null, userFacilityNumbers=null, actions=null;
		String purposeForUses[]=null;
		String details=null;
		boolean notPatientIds=false, notPatientSSNs=false, notPatientGivenNames=false, notPatientLastNames=false, 
			notPatientFacilityNumbers=false, notOrganizations=false, notRemoteOrganizations=false, 
			notUserIds=false, notUserNames=false, notUserFacilityNumbers=false, notActions=false, notPurposeForUse=false;
		GroupByFieldsType groupByFields=null;
		int patientType = 3;
		
		try
		{
			if (body.getFromDate()!=null) fromDate = body.getFromDate().toGregorianCalendar().getTime();
			if (body.getToDate()!=null) toDate = body.getToDate().toGregorianCalendar().getTime();
			
			if (body.getPatientIds()!=null)
			{
				patientIds = body.getPatientIds().getValue().toArray(new String[body.getPatientIds().getValue().size()]);
				notPatientIds = body.getPatientIds().isNotIn();
			}
			if (body.getPatientSSNs()!=null)
			{
				patientSSNs = body.getPatientSSNs().getValue().toArray(new String[body.getPatientSSNs().getValue().size()]);
				notPatientSSNs = body.getPatientSSNs().isNotIn();
			}
			if (body.getPatientGivenNames()!=null)
			{
				patientGivenNames = body.getPatientGivenNames().getValue().toArray(new String[body.getPatientGivenNames().getValue().size()]);
				notPatientGivenNames = body.getPatientGivenNames().isNotIn();
			}
			if (body.getPatientLastNames()!=null)
			{
				patientLastNames = body.getPatientLastNames().getValue().toArray(new String[body.getPatientLastNames().getValue().size()]);
				notPatientLastNames = body.getPatientLastNames().isNotIn();
			}
			if (body.getPurposeForUses()!=null)
			{
				purposeForUses = body.getPurposeForUses().getValue().toArray(new String[body.getPurposeForUses().getValue().size()]);
				notPurposeForUse = body.getPurposeForUses().isNotIn();
			}
			if (body.getPatientFacilityNumbers()!=null)
			{
				patientFacilityNumbers = body.getPatientFacilityNumbers().getValue().toArray(new String[body.getPatientFacilityNumbers().getValue().size()]);
				notPatientFacilityNumbers = body.getPatientFacilityNumbers().isNotIn();
			}
			if (body.getOrganizationIds()!=null)
			{
				organizations = body.getOrganizationIds().getValue().toArray(new String[body.getOrganizationIds().getValue().size()]);
				notOrganizations = body.getOrganizationIds().isNotIn();
			}
			if (body.getRemoteOrganizationIds()!=null)
			{
				remoteOrganizations = body.getRemoteOrganizationIds().getValue().toArray(new String[body.getRemoteOrganizationIds().getValue().size()]);
				notRemoteOrganizations = body.getRemoteOrganizationIds().isNotIn();
			}
			if (body.getUserIds()!=null)
			{
				userIds = body.getUserIds().getValue().toArray(new String[body.getUserIds().getValue().size()]);
				notUserIds = body.getUserIds().isNotIn();
			}
			if (body.getUserNames()!=null)
			{
				userNames = body.getUserNames().getValue().toArray(new String[body.getUserNames().getValue().size()]);
				notUserNames = body.getUserNames().isNotIn();
			}
			if (body.getUserFacilityNumbers()!=null)
			{
				userFacilityNumbers = body.getUserFacilityNumbers().getValue().toArray(new String[body.getUserFacilityNumbers().getValue().size()]);
				notUserFacilityNumbers = body.getUserFacilityNumbers().isNotIn();
			}
			if (body.getActions()!=null)
			{
				actions = new String[body.getActions().getValue().size()];
				for (int i=0; i<actions.length; i++)
					actions[i] = body.getActions().getValue().get(i).value();
				notActions = body.getActions().isNotIn();
			}
			details = body.getDetails();
			if (body.getGroupByFields()!=null && !NullChecker.isNullOrEmpty(body.getGroupByFields().getGroupByField()))
			{
				groupByFields = body.getGroupByFields();
			}
			
			// The summary defaults to patientType 3 (both), unlike getAudits(body), which defaults
			// to test patients only.
			if (body.getPatientTypes()!=null)
			{
				patientType = body.getPatientTypes();
			}
			
			List<Object> results = getAuditsSummary(fromDate, toDate, 
					patientIds, notPatientIds, 
					patientSSNs, notPatientSSNs, 
					patientGivenNames, notPatientGivenNames, 
					patientLastNames, notPatientLastNames, 
					purposeForUses, notPurposeForUse, 
					patientFacilityNumbers, notPatientFacilityNumbers, 
					organizations, notOrganizations, 
					remoteOrganizations, notRemoteOrganizations, 
					userIds, notUserIds, 
					userNames, notUserNames, 
					userFacilityNumbers, notUserFacilityNumbers, 
					actions, notActions, 
					details, 
					groupByFields, patientType);
	
			// The group-by fields are returned so the caller can tell which request field each
			// summary column belongs to.
			ret.setGroupByFields(groupByFields);
			
			if (!NullChecker.isNullOrEmpty(results))
			{
				AuditSummariesType auditSummaries = new AuditSummariesType();
				ret.setAuditSummaries(auditSummaries);
				for (Object result : results)
				{
					AuditSummaryType auditSummary = new AuditSummaryType();
					if (groupByFields!=null)
					{
						Object[] r = (Object[])result;
						SummaryFieldsType summaryFields = new SummaryFieldsType();
						auditSummary.setSummaryFields(summaryFields);
						// Each grouped row is an Object[] whose last element is the audit count.
						// Every earlier column is added as text, and a null value becomes the
						// string "NULL".
						for (int i=0; i<r.length-1; i++)
							if (r[i]!=null)
								summaryFields.getSummaryField().add(r[i].toString());
							else
								summaryFields.getSummaryField().add("NULL");
						auditSummary.setCount((Long)r[r.length-1]);
					}
					else
					{
						// Without group fields the one row holds only the aggregate columns, the
						// audit count still last.
						Object[] r = (Object[])result;
						auditSummary.setCount((Long)r[r.length-1]);
					}
					auditSummaries.getAuditSummary().add(auditSummary);
				}
			}
		}
		catch (Throwable t)
		{
			// Any failure, including an unknown group-by field, is rethrown with the original as
			// its cause.
			throw new UnsupportedOperationException("There was an error process this request.", t);
		}
				
		return ret;
	}
	
	/** 
	 * Gets a summary of audits based on the parameters given
	 * @param fromDate starting date to query within (inclusive)
	 * @param toDate ending date to query within (inclusive)
	 * @param patientIds patient IDs to query for
	 * @param patientSSNs patient SSNs to query for
	 * @param patientGivenNames patient given names to query for
	 * @param patientLastNames patient last names to query for
	 * @param purposeForUses purposes for use to query for
	 * @param patientFacilityNumbers patient facility numbers to query for
	 * @param organizations organization IDs to query for
	 * @param remoteOrganizations remote organization IDs to query for
	 * @param userIds user IDs to query for
	 * @param userNames user names to query for
	 * @param userFacilityNumbers user facility numbers to query for
	 * @param actions actions to query for
	 * @param notActions if true, return a list that does not contain the specified actions
	 * @param detailsSearch text to search for in the details
	 * @param groupByFields list of group by fields
	 * @param patientType 1 for real patients, 2 for test patients, 3 for both
	 * @return List<Object> a list of entities or an Object[] if the query has multi-value select
	 */
	@SuppressWarnings("unchecked")
	public List<Object> getAuditsSummary(Date fromDate, Date toDate, 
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
			GroupByFieldsType groupByFields, int patientType)
	{
		HashMap<String,Object> setParams = new HashMap<String,Object>();
		String whereClause = 
			buildWhereClause(fromDate, toDate, 
					patientIds, notPatientIds, 
					patientSSNs, notPatientSSNs, 
					patientGivenNames, notPatientGivenNames, 
					patientLastNames, notPatientLastNames, 
					purposeForUses, notPurposeForUse,
					patientFacilityNumbers, notPatientFacilityNumbers, 
					organizations, notOrganizations, 
					remoteOrganizations, notRemoteOrganizations, 
					userIds, notUserIds, 
					userNames, notUserNames,
					userFacilityNumbers, notUserFacilityNumbers, 
					actions, notActions, 
					detailsSearch, 
					patientType,
					setParams);

		String selectClause = null;
		String groupByClause = null;
		
		//	Build a query string from list of group by
		if (groupByFields!=null && !NullChecker.isNullOrEmpty(groupByFields.getGroupByField()))
		{
			for (FieldType groupByField : groupByFields.getGroupByField())
			{
				String field = null;
				// Group-by fields use the same whitelist as sorting. A null or unknown field
				// rejects the whole request.
				if (groupByField==null || (field=fields.get(groupByField.value()))==null)
				{
					throw new RuntimeException("Invalid field name was used as groupByField.");
				}
				else
				{
					// Each group field is both selected and grouped, in the same order. So the
					// leading result columns are the group values in request order.
					if (selectClause==null)
					{
						selectClause = field;
						groupByClause = "GROUP BY " + field;
					}
					else
					{
						selectClause += "," + field;
						groupByClause += "," + field;
					}
				}
			}
			// The trailing comma separates the group columns from the aggregate columns added
			// next.
			selectClause += ",";
		}
		else
		{
			selectClause = "";
			groupByClause = "";
		}
		// The audit count is the last select column. getAuditsSummary(body) reads it as the count
		// for each row.
		selectClause +=
			"count(distinct case when (a.isTestPatient = 0) then a.patientSsnEx else '' end) realPatient," +
			"count(distinct case when (a.isTestPatient = 1) then a.patientSsnEx else '' end) matchFoundReal," +
			"sum(case when (a.matchFound = 1 and a.isTestPatient = 0) then 1 else 0 end) matchFailedReal," +
			"sum(case when (a.matchFound = 1 and a.isTestPatient = 1) then 1 else 0 end) testPatient," +
			"sum(case when (a.matchFailed = 1 and a.isTestPatient = 0) then 1 else 0 end) matchFoundTest," +
			"sum(case when (a.matchFailed = 1 and a.isTestPatient = 1) then 1 else 0 end) matchFailedTest," +
			"count(a.auditId) AUDITS_COUNT";
		
		
		// With no group fields the group-by clause is empty, so the aggregates are computed over
		// every matching record.
		String q = "SELECT " + selectClause + " FROM AuditsReport a " + whereClause + " " + groupByClause;
		logger.trace("Query: {}",q);
		Query query = entityManager.createQuery(q);
			
		for (Map.Entry<String, Object> entry : setParams.entrySet())
			query.setParameter(entry.getKey(), entry.getValue());
		
		return query.getResultList();
	}

}
