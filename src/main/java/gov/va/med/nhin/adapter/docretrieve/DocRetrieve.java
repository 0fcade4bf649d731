/*
 * Answers a cross-gateway document retrieve request as a stateless, MTOM-enabled web service, with
 * its collaborators injected through setter EJB references. Each requested entry is checked in
 * turn for home community id, repository id and document id, and the first failing check adds one
 * registry error before the loop moves on. A document that passes is generated on demand when it
 * has no raw data, stamped with an access time, stored back, audited and attached to the response.
 * Any exception ends the loop and adds one repository error, and the final status is Failure
 * whenever any error was added, even if documents were also returned.
 */
package gov.va.med.nhin.adapter.docretrieve;

import gov.hhs.fha.nhinc.common.nhinccommon.AssertionType;
import gov.hhs.fha.nhinc.common.nhinccommon.PersonNameType;
import gov.hhs.fha.nhinc.common.nhinccommonadapter.RespondingGatewayCrossGatewayRetrieveRequestType;
import gov.va.med.nhin.adapter.audit.Audit;
import gov.va.med.nhin.adapter.audit.AuditManager;
import gov.va.med.nhin.adapter.audit.AuditManagerLocal;
import gov.va.med.nhin.adapter.datamanager.DataManager;
import gov.va.med.nhin.adapter.datamanager.DataQuery;
import gov.va.med.nhin.adapter.datamanager.ejb.DataManagerLocal;
import gov.va.med.nhin.adapter.documentrepository.Document;
import gov.va.med.nhin.adapter.documentrepository.DocumentRepository;
import gov.va.med.nhin.adapter.documentrepository.DocumentRepositoryLocal;
import gov.va.med.nhin.adapter.facilitymanager.Facility;
import gov.va.med.nhin.adapter.facilitymanager.FacilityManager;
import gov.va.med.nhin.adapter.facilitymanager.FacilityManagerLocal;
import gov.va.med.nhin.adapter.logging.AdHocRetrieveError;
import gov.va.med.nhin.adapter.logging.ErrorMessage;
import gov.va.med.nhin.adapter.stylesheet.ByteDS;
import gov.va.med.nhin.adapter.utils.NullChecker;

import ihe.iti.xds_b._2007.ObjectFactory;
import ihe.iti.xds_b._2007.RetrieveDocumentSetRequestType;
import ihe.iti.xds_b._2007.RetrieveDocumentSetRequestType.DocumentRequest;
import ihe.iti.xds_b._2007.RetrieveDocumentSetResponseType;
import ihe.iti.xds_b._2007.RetrieveDocumentSetResponseType.DocumentResponse;

import java.util.Date;
import java.util.List;

import javax.activation.DataHandler;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.jws.WebService;
import javax.xml.ws.soap.MTOM;

import oasis.names.tc.ebxml_regrep.xsd.rs._3.RegistryError;
import oasis.names.tc.ebxml_regrep.xsd.rs._3.RegistryErrorList;
import oasis.names.tc.ebxml_regrep.xsd.rs._3.RegistryResponseType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(serviceName = "AdapterDocRetrieve", portName = "AdapterDocRetrievePortSoap11", endpointInterface = "gov.hhs.fha.nhinc.adapterdocretrieve.AdapterDocRetrievePortType", targetNamespace = "urn:gov:hhs:fha:nhinc:adapterdocretrieve")
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
@Stateless(name = "DocRetrieve")
@MTOM(enabled = true)
public class DocRetrieve implements AdapterDocRetrievePortTypeLocal {
	public static final Logger logger = LoggerFactory.getLogger(DocRetrieve.class.getName());

	/**
	 * setRegistryResponseStatus chooses between these two statuses depending only on whether an
	 * error list exists.
	 */
	public static final String XDS_RETRIEVE_RESPONSE_STATUS_FAILURE = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure";
	public static final String XDS_RETRIEVE_RESPONSE_STATUS_SUCCESS = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success";
	
	/**
	 * A request's repository id passes if it equals this value alone or the home facility's
	 * community id followed by a dot and this value, e.g. "X.1" when that id is "X".
	 */
	private static final String REPOSITORY_UNIQUE_ID = "1";
	
    /**
     * Each code below is paired with a description that createRegistryError stores as the error's
     * codeContext.
     */
    private static final String ERROR_XDS_REPOSITORY_ERROR = "XDSRepositoryError";
    private static final String ERROR_DESC_XDS_REPOSITORY_ERROR = "Internal Registry/Repository Error";
    
    private static final String ERROR_XDS_DOCUMENT_UNIQUE_ID_ERROR = "XDSDocumentUniqueIdError";
	private static final String ERROR_DESC_XDS_DOCUMENT_UNIQUE_ID_ERROR = "Document is not Available";
	
	private static final String ERROR_XDS_MISSING_HOME_COMMUNITY_ID = "XDSMissingHomeCommunityId";
	private static final String ERROR_DESC_XDS_MISSING_HOME_COMMUNITY_ID = "A value for the homeCommunityId is required and has not been specified";
	
	private static final String ERROR_XDS_UNKNOWN_COMMUNITY = "XDSUnknownCommunity";
	private static final String ERROR_DESC_XDS_UNKNOWN_COMMUNITY = "A value for the homeCommunityId is not recognized";
	
	private static final String ERROR_XDS_UNKNOWN_REPOSITORY_ID = "XDSUnknownRepositoryId";
	private static final String ERROR_DESC_XDS_UNKNOWN_REPOSITORY_ID = "A value for repositoryUniqueId is not recognized";
	
	/**
	 * Set only by the container through the annotated setters below; no method here checks them
	 * for null.
	 */
	private AuditManager auditManager;
	private FacilityManager facilityManager;
	private DocumentRepository documentRepository;
	private DataManager dataManager;

	@EJB(beanInterface = AuditManagerLocal.class, beanName = "AuditManager")
	public void setAuditManager(AuditManager auditManager) {
		this.auditManager = auditManager;
	}

	@EJB(beanInterface = FacilityManagerLocal.class, beanName = "FacilityManager")
	public void setFacilityManager(FacilityManager facilityManager) {
		this.facilityManager = facilityManager;
	}

	@EJB(beanInterface = DocumentRepositoryLocal.class, beanName = "DocumentRepository")
	public void setDocumentRepository(DocumentRepository documentRepository) {
		this.documentRepository = documentRepository;
	}
	
	@EJB(beanInterface = DataManagerLocal.class, beanName = "DataManager")
	public void setDataManager(DataManager dataManager) {
		this.dataManager = dataManager;
	}

	@Override
	public RetrieveDocumentSetResponseType respondingGatewayCrossGatewayRetrieve(final RespondingGatewayCrossGatewayRetrieveRequestType respondingGatewayCrossGatewayRetrieveRequest) {
		logger.debug("respondingGatewayCrossGatewayRetrieve() invoked");
		
		// If the body is null, the loop below throws inside the try, so the caller gets a
		// repository error rather than an exception.
		final RetrieveDocumentSetRequestType body = respondingGatewayCrossGatewayRetrieveRequest.getRetrieveDocumentSetRequest();
		// Built before the try so the catch block can add its error to the same response, keeping
		// any documents already attached.
		final RetrieveDocumentSetResponseType ret = createRetrieveDocumentSetResponse();
		
		try {
			// Looked up once per call for the checks below, though each error added also looks up
			// the facility again for its location.
			final Facility homeFacility = getHomeFacility();
			// Assigned inside the document-id condition; each iteration that reaches the success
			// branch has just reassigned it, so a value from an earlier entry is never reused.
			Document doc = null;
			for(final DocumentRequest dr : body.getDocumentRequest()) {
				// The checks run in order and stop at the first failure, so each entry yields
				// exactly one error or one document.
				if (NullChecker.isNullOrEmpty(dr.getHomeCommunityId())) {
					addErrorToRetrieveDocumentSetResponse(ret, ERROR_XDS_MISSING_HOME_COMMUNITY_ID, ERROR_DESC_XDS_MISSING_HOME_COMMUNITY_ID);
					AdHocRetrieveError.retrieveError(respondingGatewayCrossGatewayRetrieveRequest, dr, ErrorMessage.IN_DR_NO_HCID);
				} else if (!dr.getHomeCommunityId().equals(homeFacility.getFullHomeCommunityId())) {
					addErrorToRetrieveDocumentSetResponse(ret, ERROR_XDS_UNKNOWN_COMMUNITY, ERROR_DESC_XDS_UNKNOWN_COMMUNITY);
					AdHocRetrieveError.retrieveError(respondingGatewayCrossGatewayRetrieveRequest, dr, ErrorMessage.IN_DR_UNKNOWN_HCID);
				} else if (NullChecker.isNullOrEmpty(dr.getRepositoryUniqueId()) || 
						(!(dr.getRepositoryUniqueId().equals(REPOSITORY_UNIQUE_ID) 
								|| dr.getRepositoryUniqueId().equals(homeFacility.getHomeCommunityId() + "." + REPOSITORY_UNIQUE_ID)))) {
					// Reached when the repository id is empty or matches neither accepted form.
					addErrorToRetrieveDocumentSetResponse(ret, ERROR_XDS_UNKNOWN_REPOSITORY_ID, ERROR_DESC_XDS_UNKNOWN_REPOSITORY_ID);
					AdHocRetrieveError.retrieveError(respondingGatewayCrossGatewayRetrieveRequest, dr, ErrorMessage.IN_DR_UNKNOWN_REPO_ID);
				} else if (NullChecker.isNullOrEmpty(dr.getDocumentUniqueId()) || (doc = documentRepository.getDocumentByDocumentUniqueId(dr.getDocumentUniqueId())) == null) {
					addErrorToRetrieveDocumentSetResponse(ret, ERROR_XDS_DOCUMENT_UNIQUE_ID_ERROR, ERROR_DESC_XDS_DOCUMENT_UNIQUE_ID_ERROR);
					AdHocRetrieveError.retrieveError(respondingGatewayCrossGatewayRetrieveRequest, dr, ErrorMessage.IN_DR_DOC_ID);
				} else {
					//this is a dynamically generated document
					if (doc.getRawData() == null) {
						// Fills the document's data fields in place; if generation throws, the
						// remaining entries are skipped and the catch block adds a repository
						// error.
						generateDocument(doc);
					}
					//update the document access time
					doc.setLastAccessedTime(new Date());
					// Stores the new access time, plus any generated data, before auditing, so a
					// later audit failure still leaves the document saved.
					documentRepository.storeDocument(doc); 
					auditRetrieve(doc, respondingGatewayCrossGatewayRetrieveRequest.getAssertion());
					addDocumentToRetrieveDocumentSetResponse(ret, doc, dr);
				}
			}
			// Set after the loop so the status reflects every entry's outcome.
			setRegistryResponseStatus(ret);
		} catch (Exception e) {
			// Fallbacks used in the log when the assertion or its home community is missing.
			String hcid = "N/A";
			String hcidName = "Not Available";
			if (respondingGatewayCrossGatewayRetrieveRequest.getAssertion() != null 
					&& respondingGatewayCrossGatewayRetrieveRequest.getAssertion().getHomeCommunity() != null) {
				hcid = respondingGatewayCrossGatewayRetrieveRequest.getAssertion().getHomeCommunity().getHomeCommunityId();
				hcidName = respondingGatewayCrossGatewayRetrieveRequest.getAssertion().getHomeCommunity().getName();
				
			}			
			logger.error("Error processing DocRetrieve from {} {} - {}", hcid, hcidName, e.getMessage());
			logger.error("Stack trace for DocRetrieve {}", e);
			// Appended after any per-entry errors and documents already in the response, so the
			// caller sees partial results with a Failure status.
			addErrorToRetrieveDocumentSetResponse(ret, ERROR_XDS_REPOSITORY_ERROR, ERROR_DESC_XDS_REPOSITORY_ERROR);
			// Reports the exception's message without a particular document entry.
			AdHocRetrieveError.retrieveError(respondingGatewayCrossGatewayRetrieveRequest, ErrorMessage.IN_DR_UNKNOWN, e.getMessage());
			setRegistryResponseStatus(ret);
		}

		return ret;
	}	
	/**
	 * Parses the stored query parameters as comma-separated name=value pairs, e.g. "a=1,b=2" sets
	 * a to 1 and b to 2; a pair with no "=" throws ArrayIndexOutOfBoundsException, and "a=1=2"
	 * sets a to 1. Only the first result supplies raw data, hash, size and availability status,
	 * and an empty result throws, which the caller turns into a repository error.
	 */
	private void generateDocument(Document document) throws Exception {
		DataQuery dataQuery = dataManager.getQuery(document.getDocGenQueryName());
		for (String param : document.getDocGenQueryParams().split(",")) {
			String[] p = param.split("=");
			dataQuery.setParameter(p[0], p[1]);
		}
		List<Document> results = dataQuery.getResults(Document.class);
		if (!NullChecker.isNullOrEmpty(results)) {
			Document resultDoc = results.get(0);
			document.setRawData(resultDoc.getRawData());
			document.setHash(resultDoc.getHash());
			document.setSize(resultDoc.getSize());
			document.setAvailabilityStatus(resultDoc.getAvailabilityStatus());
		} else {
			throw new Exception("There was an error generating the document.");
		}
	}
	/**
	 * Starts with a registry response that has no status and no error list; the list is created
	 * only when the first error is added.
	 */
	private RetrieveDocumentSetResponseType createRetrieveDocumentSetResponse() {
		ObjectFactory retObjFactory = new ObjectFactory();
		RetrieveDocumentSetResponseType ret = retObjFactory.createRetrieveDocumentSetResponseType();
		ret.setRegistryResponse(createRegistryResponse());
		return ret;
	}
	private RegistryResponseType createRegistryResponse() {
		oasis.names.tc.ebxml_regrep.xsd.rs._3.ObjectFactory retObjFactory = new oasis.names.tc.ebxml_regrep.xsd.rs._3.ObjectFactory();
		return retObjFactory.createRegistryResponseType();
	}	
	
	/**
	 * Home community and repository ids are echoed from the request, while the document id and
	 * MIME type come from the stored document. The raw bytes are wrapped in a DataHandler so they
	 * can be sent as an MTOM attachment.
	 */
	private void addDocumentToRetrieveDocumentSetResponse(RetrieveDocumentSetResponseType ret, Document doc, DocumentRequest dr) {
		DocumentResponse documentResponse = new RetrieveDocumentSetResponseType.DocumentResponse();
		documentResponse.setHomeCommunityId(dr.getHomeCommunityId());
		documentResponse.setRepositoryUniqueId(dr.getRepositoryUniqueId());
		documentResponse.setDocumentUniqueId(doc.getDocumentUniqueId());
		documentResponse.setMimeType(doc.getMimeType());
		
		ByteDS ds = new ByteDS(doc.getRawData());
		DataHandler dh = new DataHandler(ds);
		documentResponse.setDocument(dh);
		
		ret.getDocumentResponse().add(documentResponse);
	}
	
	
	/**
	 * Creates the error list on the first call and appends after that; the list's presence alone
	 * is what makes setRegistryResponseStatus report Failure.
	 */
	private void addErrorToRetrieveDocumentSetResponse(RetrieveDocumentSetResponseType ret, String errorCode, String codeContext) {
		RegistryError registryError = createRegistryError(errorCode, codeContext);
		if (ret.getRegistryResponse().getRegistryErrorList() == null) {
			ret.getRegistryResponse().setRegistryErrorList(createRegistryErrorList());
		}
		ret.getRegistryResponse().getRegistryErrorList().getRegistryError().add(registryError);
	}	
	
	private RegistryErrorList createRegistryErrorList() {
		oasis.names.tc.ebxml_regrep.xsd.rs._3.ObjectFactory retObjFactory = new oasis.names.tc.ebxml_regrep.xsd.rs._3.ObjectFactory();
		RegistryErrorList ret = retObjFactory.createRegistryErrorList();
		// Fixed to Error because every error this class adds is created with Error severity.
		ret.setHighestSeverity("urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error");
		return ret;
	}
	
	private RegistryError createRegistryError(String errorCode, String codeContext) {
		oasis.names.tc.ebxml_regrep.xsd.rs._3.ObjectFactory retObjFactory = new oasis.names.tc.ebxml_regrep.xsd.rs._3.ObjectFactory();
		RegistryError ret = retObjFactory.createRegistryError();
		ret.setSeverity("urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error");
		ret.setErrorCode(errorCode);
		ret.setCodeContext(codeContext);
		// Looks up the home facility again for every error, including the one added in the catch
		// block, so if that lookup throws there, the exception leaves the service method.
		ret.setLocation(getHomeFacility().getFullHomeCommunityId());
		return ret;
	}	
	
	/**
	 * Expects a non-null assertion with a home community, user info, role code and organization,
	 * all dereferenced without checks; a missing one throws, and the caller turns that into a
	 * repository error after the document was already stored. Purpose of use and the person's name
	 * are optional and are left unset when absent.
	 */
	private void auditRetrieve(Document doc, AssertionType assertion) {
		final Audit audit = new Audit();
		audit.setAction("Retrieve Document");
		audit.setAuditTime(new Date());
		audit.setDocumentId(doc.getDocumentUniqueId());
		audit.setPatientId(doc.getPatientId());
		audit.setPatientSSN(doc.getPatientSSN());
		audit.setPatientLastName(doc.getPatientLastName());
		audit.setPatientGivenName(doc.getPatientGivenName());
		audit.setPatientFacilityNumber(doc.getPatientPreferredFacilityNumber());
		audit.setPatientFacilityName(doc.getPatientPreferredFacilityName());
		audit.setOrganizationId(assertion.getHomeCommunity().getHomeCommunityId());
		if (assertion.getPurposeOfDisclosureCoded() != null 
				&& assertion.getPurposeOfDisclosureCoded().getCode() != null) {
			audit.setPurposeForUse(assertion.getPurposeOfDisclosureCoded().getCode());
		}
		audit.setUserId(assertion.getUserInfo().getUserName());
		audit.setUserRole(assertion.getUserInfo().getRoleCoded().getCode());
		audit.setUserFacilityNumber(assertion.getUserInfo().getOrg().getHomeCommunityId());
		audit.setUserFacilityName(assertion.getUserInfo().getOrg().getName());
		if (assertion.getUserInfo().getPersonName() != null) {
			PersonNameType personName = assertion.getUserInfo().getPersonName();
			if (!NullChecker.isNullOrEmpty(personName.getFullName())) {
				audit.setUserName(personName.getFullName());
			} else {
				// Used when no full name is given, e.g. given "A" and family "B" give "A B".
				audit.setUserName(personName.getGivenName() + " " + personName.getFamilyName());
			}
		}
		audit.setDocSpecType(doc.getFormatCodeDisplayName());
		
		auditManager.storeAudit(audit);
	}	
	
	/**
	 * Package-private and independent of whether any documents were added: one error anywhere
	 * makes the whole response Failure.
	 */
	void setRegistryResponseStatus(RetrieveDocumentSetResponseType ret) {
		if (ret.getRegistryResponse().getRegistryErrorList() != null) {
			ret.getRegistryResponse().setStatus(XDS_RETRIEVE_RESPONSE_STATUS_FAILURE);
		} else {
			ret.getRegistryResponse().setStatus(XDS_RETRIEVE_RESPONSE_STATUS_SUCCESS);
		}
	}
	
	private Facility getHomeFacility() {
		// The home facility is always the one registered under facility number "VA".
		return facilityManager.getFacilityByFacilityNumber("VA");
	}
}
