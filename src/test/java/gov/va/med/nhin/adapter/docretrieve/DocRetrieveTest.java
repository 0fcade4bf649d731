/*
 * Integration tests for the adapter's document retrieve web service, using the inherited
 * base-class helpers `sql`, `post`, `context` and `BASE_URL`. Before each test, rows are inserted
 * into DOCUMENTS and a fresh SOAP client port is built. Tests call the service through that port,
 * or post raw SOAP and read the MIME reply. They then check the registry status, error codes,
 * returned documents, repository rows and audits. A handler on the error logger copies messages
 * into a static list, which setup clears so each test counts only its own logged errors.
 */
package gov.va.med.nhin.adapter.docretrieve;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import gov.hhs.fha.nhinc.adapterdocretrieve.AdapterDocRetrievePortType;
import gov.hhs.fha.nhinc.common.nhinccommon.AssertionType;
import gov.hhs.fha.nhinc.common.nhinccommon.CeType;
import gov.hhs.fha.nhinc.common.nhinccommon.HomeCommunityType;
import gov.hhs.fha.nhinc.common.nhinccommon.PersonNameType;
import gov.hhs.fha.nhinc.common.nhinccommon.UserType;
import gov.hhs.fha.nhinc.common.nhinccommonadapter.RespondingGatewayCrossGatewayRetrieveRequestType;
import gov.va.med.nhin.adapter.AdapterTestBase;
import gov.va.med.nhin.adapter.audit.AuditManagerService;
import gov.va.med.nhin.adapter.audit.AuditType;
import gov.va.med.nhin.adapter.audit.GetAuditsType;
import gov.va.med.nhin.adapter.audit.StringsType;
import gov.va.med.nhin.adapter.documentrepository.Document;
import gov.va.med.nhin.adapter.documentrepository.DocumentRepositoryLocal;
import gov.va.med.nhin.adapter.logging.AdHocRetrieveError;
import gov.va.med.nhin.adapter.logging.ErrorMessage;
import ihe.iti.xds_b._2007.RetrieveDocumentSetRequestType;
import ihe.iti.xds_b._2007.RetrieveDocumentSetRequestType.DocumentRequest;
import ihe.iti.xds_b._2007.RetrieveDocumentSetResponseType;
import ihe.iti.xds_b._2007.RetrieveDocumentSetResponseType.DocumentResponse;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.soap.SOAPBinding;

import oasis.names.tc.ebxml_regrep.xsd.rs._3.RegistryError;

import org.junit.Before;
import org.junit.Test;

public class DocRetrieveTest extends AdapterTestBase {
	/**
	 * Home community id that the tests expect the service to accept as its own; "urn:oid:9.9" in
	 * the same position is rejected as unknown.
	 */
	private static final String HOME = "urn:oid:2.16.840.1.113883.3.9999";
	private static final Logger errorLogger = Logger.getLogger(AdHocRetrieveError.class.getName());
	/**
	 * Static because the static handler writes to it; it is shared by all tests and is emptied in
	 * setup, not per request.
	 */
	private static final List<String> errorLog = new ArrayList<String>();
	private AdapterDocRetrievePortType port;

	static {
		// Registered once in a static block, so the handler is not added again for each test;
		// repeated registration would record every message several times.
		errorLogger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				errorLog.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
	}

	@Before
	public void addDocuments() throws Exception {
		// Rows: DOC1 and DOC2 hold content for patient P9, and TEMPLATE holds content with hash
		// "abc". DYN and DYN-NONE have no content but name a query and its parameters; DYN's
		// parameters point at TEMPLATE and DYN-NONE's at an id that has no row.
		String insert = "INSERT INTO DOCUMENTS (DOCUMENTUNIQUEID, RAWDATA, HASH, MIMETYPE, PATIENTID, FORMATCODEDISPLAYNAME, DOCGENQUERYNAME, DOCGENQUERYPARAMS) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		sql(insert, "DOC1", bytes("<ClinicalDocument/>"), null, "text/xml", "P9", "Summary", null, null);
		sql(insert, "DOC2", bytes("second"), null, "text/plain", "P9", null, null, null);
		sql(insert, "TEMPLATE", bytes("generated"), "abc", "text/xml", null, null, null, null);
		sql(insert, "DYN", null, null, "text/xml", "P8", null, "Document.findByDocumentUniqueId", "documentUniqueId=TEMPLATE");
		sql(insert, "DYN-NONE", null, null, "text/xml", "P8", null, "Document.findByDocumentUniqueId", "documentUniqueId=NONE");
		Service service = Service.create(new QName("urn:gov:hhs:fha:nhinc:adapterdocretrieve", "AdapterDocRetrieve"));
		QName portName = new QName("urn:gov:hhs:fha:nhinc:adapterdocretrieve", "AdapterDocRetrievePortSoap11");
		// The MTOM binding matches the service, which returns document content as XOP attachments.
		service.addPort(portName, SOAPBinding.SOAP11HTTP_MTOM_BINDING, BASE_URL + "DocRetrieve");
		port = service.getPort(portName, AdapterDocRetrievePortType.class);
		// Cleared after the inserts so that setup does not count toward a test's logged errors.
		errorLog.clear();
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * A null full name lets a test check the audit's fallback to given and family name.
	 */
	private static AssertionType assertion(String fullName) {
		AssertionType assertion = new AssertionType();
		assertion.setHomeCommunity(new HomeCommunityType());
		assertion.getHomeCommunity().setHomeCommunityId("urn:oid:1.2.840.99");
		UserType user = new UserType();
		user.setUserName("drdoe");
		user.setRoleCoded(new CeType());
		user.getRoleCoded().setCode("MD");
		user.setOrg(new HomeCommunityType());
		user.getOrg().setHomeCommunityId("1.2.840.99.5");
		user.setPersonName(new PersonNameType());
		user.getPersonName().setFullName(fullName);
		user.getPersonName().setGivenName("Jane");
		user.getPersonName().setFamilyName("Doe");
		assertion.setUserInfo(user);
		return assertion;
	}

	/** Each id triple is home community id, repository id and document id. */
	private RetrieveDocumentSetResponseType retrieve(AssertionType assertion, String[]... ids) {
		RespondingGatewayCrossGatewayRetrieveRequestType request = new RespondingGatewayCrossGatewayRetrieveRequestType();
		request.setAssertion(assertion);
		request.setRetrieveDocumentSetRequest(new RetrieveDocumentSetRequestType());
		for (String[] id : ids) {
			DocumentRequest documentRequest = new DocumentRequest();
			documentRequest.setHomeCommunityId(id[0]);
			documentRequest.setRepositoryUniqueId(id[1]);
			documentRequest.setDocumentUniqueId(id[2]);
			request.getRetrieveDocumentSetRequest().getDocumentRequest().add(documentRequest);
		}
		return port.respondingGatewayCrossGatewayRetrieve(request);
	}

	/**
	 * Keeps the service's error order, so tests can compare it against one request's sequence of
	 * bad entries.
	 */
	private static List<String> errorCodes(RetrieveDocumentSetResponseType response) {
		List<String> codes = new ArrayList<String>();
		for (RegistryError error : response.getRegistryResponse().getRegistryErrorList().getRegistryError())
			codes.add(error.getErrorCode());
		return codes;
	}

	private static DocumentRepositoryLocal repository() throws Exception {
		// Portable global JNDI name for the local view of the DocumentRepository bean.
		return (DocumentRepositoryLocal) context().lookup("java:global/adapter-services/DocumentRepository!gov.va.med.nhin.adapter.documentrepository.DocumentRepositoryLocal");
	}

	/**
	 * Posts a request for one document as a gateway sends it and returns the raw MIME response:
	 * the attachment is read there, since the client side of the container's SOAP stack does not
	 * match the attachment ids its own server writes for this namespace.
	 */
	private static String retrieveAttachment(String documentId) throws Exception {
		// The inline assertion carries the same values as `assertion("Dr Jane Doe")`, and the
		// repository id is always "1".
		return post("DocRetrieve", "<a:RespondingGateway_CrossGatewayRetrieveRequest xmlns:a=\"urn:gov:hhs:fha:nhinc:common:nhinccommonadapter\""
				+ " xmlns:x=\"urn:ihe:iti:xds-b:2007\" xmlns:c=\"urn:gov:hhs:fha:nhinc:common:nhinccommon\"><x:RetrieveDocumentSetRequest><x:DocumentRequest>"
				+ "<x:HomeCommunityId>" + HOME + "</x:HomeCommunityId><x:RepositoryUniqueId>1</x:RepositoryUniqueId><x:DocumentUniqueId>" + documentId
				+ "</x:DocumentUniqueId></x:DocumentRequest></x:RetrieveDocumentSetRequest><a:assertion><c:homeCommunity><c:homeCommunityId>urn:oid:1.2.840.99"
				+ "</c:homeCommunityId></c:homeCommunity><c:userInfo><c:personName><c:fullName>Dr Jane Doe</c:fullName></c:personName><c:userName>drdoe</c:userName>"
				+ "<c:org><c:homeCommunityId>1.2.840.99.5</c:homeCommunityId></c:org><c:roleCoded><c:code>MD</c:code></c:roleCoded></c:userInfo></a:assertion>"
				+ "</a:RespondingGateway_CrossGatewayRetrieveRequest>");
	}

	@Test
	public void retrievesStoredDocumentsAsAttachmentsAndAuditsEach() throws Exception {
		String mime = retrieveAttachment("DOC1");
		// The XOP include shows the content was sent as an attachment. The blank line before the
		// text and the following "--uuid:" boundary show the raw bytes form that attachment's
		// body.
		assertTrue(mime, mime.startsWith("200") && mime.contains("<xop:Include") && mime.contains("\r\n\r\n<ClinicalDocument/>\r\n--uuid:"));
		// A successful retrieval must record a last accessed time on the stored row.
		assertNotNull(repository().getDocumentByDocumentUniqueId("DOC1").getLastAccessedTime());

		RetrieveDocumentSetResponseType response = retrieve(assertion(null), new String[] {HOME, "1", "DOC2"});
		assertEquals("urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success", response.getRegistryResponse().getStatus());
		DocumentResponse document = response.getDocumentResponse().get(0);
		assertEquals(asList(HOME, "1", "DOC2", "text/plain"),
				asList(document.getHomeCommunityId(), document.getRepositoryUniqueId(), document.getDocumentUniqueId(), document.getMimeType()));

		GetAuditsType query = new GetAuditsType();
		// Filters audits to patient P9, whose documents are DOC1 and DOC2.
		query.setPatientTypes(3);
		query.setPatientIds(new StringsType());
		query.getPatientIds().getValue().add("P9");
		List<AuditType> audits = new AuditManagerService(new URL(BASE_URL + "AuditManagerService?wsdl")).getAuditManagerPort()
				.getAudits(query).getAudits().getAudit();
		// DOC1 was retrieved first, so the assertion requires the most recent audit first.
		assertEquals(asList("DOC2", "DOC1"), asList(audits.get(0).getDocumentId(), audits.get(1).getDocumentId()));
		AuditType audit = audits.get(1);
		// Role, organization and facility come from the assertion, and the spec type comes from
		// DOC1's FORMATCODEDISPLAYNAME, "Summary".
		assertEquals(asList("drdoe", "MD", "urn:oid:1.2.840.99", "1.2.840.99.5", "Summary"),
				asList(audit.getUserId(), audit.getUserRole(), audit.getOrganizationId(), audit.getUserFacilityNumber(), audit.getDocSpecType()));
		// DOC2's request had a null full name, so its audit shows "Jane Doe"; DOC1's raw request
		// sent "Dr Jane Doe".
		assertEquals("full name, else given and family name", asList("Jane Doe", "Dr Jane Doe"), asList(audits.get(0).getUserName(), audit.getUserName()));
	}

	@Test
	public void generatesDynamicDocumentFromItsNamedQueryAndStoresIt() throws Exception {
		// DYN's query finds TEMPLATE by its unique id, so TEMPLATE's content "generated" must be
		// returned. Its content and hash "abc" must then be saved on DYN's own row.
		String mime = retrieveAttachment("DYN");
		assertTrue(mime, mime.contains("\r\n\r\ngenerated\r\n--uuid:"));
		Document stored = repository().getDocumentByDocumentUniqueId("DYN");
		assertArrayEquals(bytes("generated"), stored.getRawData());
		assertEquals("abc", stored.getHash());
	}

	@Test
	public void eachBadRequestIsOneErrorWhileGoodOnesReturn() {
		// Trace: the null home id is missing, the 9.9 community is unknown, and repository "2" is
		// unknown. A null or absent ("NONE") document id is an id error. The plain DOC1 request
		// and DOC2 under the full repository OID succeed, giving five errors and two documents.
		RetrieveDocumentSetResponseType response = retrieve(assertion("Dr Jane Doe"),
				new String[] {null, "1", "DOC1"},
				new String[] {"urn:oid:9.9", "1", "DOC1"},
				new String[] {HOME, "2", "DOC1"},
				new String[] {HOME, "1", "DOC1"},
				new String[] {HOME, "1", null},
				new String[] {HOME, "1", "NONE"},
				new String[] {HOME, "2.16.840.1.113883.3.9999.1", "DOC2"});
		// One error makes the whole status Failure, even though documents are still returned.
		assertEquals("urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure", response.getRegistryResponse().getStatus());
		assertEquals(asList("XDSMissingHomeCommunityId", "XDSUnknownCommunity", "XDSUnknownRepositoryId", "XDSDocumentUniqueIdError", "XDSDocumentUniqueIdError"),
				errorCodes(response));
		// The missing-home error is located at the service's own home id, since the request gave
		// none.
		assertEquals(HOME, response.getRegistryResponse().getRegistryErrorList().getRegistryError().get(0).getLocation());
		assertEquals(2, response.getDocumentResponse().size());
		assertEquals("2.16.840.1.113883.3.9999.1", response.getDocumentResponse().get(1).getRepositoryUniqueId());
		// Each of the five errors logs exactly one message.
		assertEquals(5, errorLog.size());
		// The unknown-repository message also names the requesting community from the assertion.
		assertTrue(errorLog.get(2), errorLog.get(2).contains(ErrorMessage.IN_DR_UNKNOWN_REPO_ID.getMessage()) && errorLog.get(2).contains("urn:oid:1.2.840.99"));
	}

	@Test
	public void failuresInsideAreRepositoryErrors() {
		AssertionType noUser = assertion("Dr Jane Doe");
		// A missing user must become a repository error rather than a fault.
		noUser.setUserInfo(null);
		assertEquals(asList("XDSRepositoryError"), errorCodes(retrieve(noUser, new String[] {HOME, "1", "DOC1"})));
		// DYN-NONE's query finds no row, so there is nothing to return.
		RetrieveDocumentSetResponseType response = retrieve(assertion("Dr Jane Doe"), new String[] {HOME, "1", "DYN-NONE"});
		assertEquals("nothing generated", asList("XDSRepositoryError"), errorCodes(response));
		assertEquals("urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure", response.getRegistryResponse().getStatus());
		// Index 1 because the user-less call above logged the first message.
		assertTrue(errorLog.get(1), errorLog.get(1).contains("There was an error generating the document."));
	}
}
