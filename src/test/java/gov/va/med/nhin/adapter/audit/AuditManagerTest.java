/*
 * Integration tests of the audit service in the running container. Each test starts from four
 * seeded audits and calls either the SOAP port built from the WSDL or the local bean found by JNDI
 * name. Together they fix sorting, zero-based paging, include and exclude filters, patient type
 * selection, summaries, faults for unknown field names, storeAudit, and the date rules of the
 * lookup methods.
 */
package gov.va.med.nhin.adapter.audit;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gov.va.med.nhin.adapter.AdapterTestBase;

import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;

import org.junit.Before;
import org.junit.Test;

public class AuditManagerTest extends AdapterTestBase {
	private AuditManagerPortType port;
	private AuditManagerLocal manager;

	@Before
	public void addAudits() throws Exception {
		// Only MD has an occupation, so the RN row has no role name to join.
		sql("INSERT INTO OCCUPATIONS (ROLECODE, ROLENAME) VALUES ('MD', 'Physician')");
		// By time: JSMITH1 on P1 at 01-01; JONES on P1 at 01-02 with remote organization 9.9;
		// SMITH on P2 at 01-03; BROWN on P3 at 01-04 with no SSN or role. Newest first, they read
		// BROWN, SMITH, JONES, JSMITH1, and SMITH and JONES are the test patients.
		sql("INSERT INTO AUDITS (AUDITTIME, ACTION, PATIENTID, PATIENTSSN, USERID, USERNAME, USERROLE, ORGANIZATIONID, REMOTEORGANIZATIONID, DETAILS) VALUES "
				+ "('2026-01-01 10:00:00', 'Retrieve Document', 'P1', '123-45-6789', 'JSMITH1', 'John Smith', 'MD', '1.1', NULL, 'viewed summary'),"
				+ "('2026-01-02 10:00:00', 'Retrieve Document', 'P1', '000-12-3456', 'JONES', 'Ann Jones', 'RN', '2.2', '9.9', 'retrieved'),"
				+ "('2026-01-03 10:00:00', 'Retrieve Document', 'P2', '666-11-2222', 'SMITH', 'Bob Smith', 'MD', '3.3', NULL, NULL),"
				+ "('2026-01-04 10:00:00', 'Retrieve Document', 'P3', NULL, 'BROWN', 'Cy Brown', NULL, '4.4', '5.5', NULL)");
		port = new AuditManagerService(new URL(BASE_URL + "AuditManagerService?wsdl")).getAuditManagerPort();
		manager = (AuditManagerLocal) context().lookup("java:global/adapter-services/AuditManager!gov.va.med.nhin.adapter.audit.AuditManagerLocal");
	}

	private static GetAuditsType request() {
		GetAuditsType body = new GetAuditsType();
		// 3 takes real and test patients together; left null, only test patients are selected.
		body.setPatientTypes(3);
		return body;
	}

	/**
	 * notIn turns the list from values to match into values to exclude.
	 */
	private static StringsType values(boolean notIn, String... values) {
		StringsType list = new StringsType();
		list.getValue().addAll(asList(values));
		list.setNotIn(notIn);
		return list;
	}

	private List<String> userIds(GetAuditsType body) {
		List<String> ids = new ArrayList<String>();
		GetAuditsResponseType response = port.getAudits(body);
		// A response with no audits element gives an empty list.
		if (response.getAudits() != null)
			for (AuditType audit : response.getAudits().getAudit())
				ids.add(audit.getUserId());
		return ids;
	}

	@Test
	public void getAuditsPagesSortsAndReports() throws Exception {
		GetAuditsType body = request();
		SortFieldType sortField = new SortFieldType();
		sortField.setField(FieldType.USER_ID);
		// User ids descending give SMITH, JSMITH1, JONES, BROWN; with page size 3, page 0 holds
		// the first three and page 1 holds BROWN alone.
		sortField.setDirection(SortDirection.DESC);
		body.setSortFields(new SortFieldsType());
		body.getSortFields().getSortField().add(sortField);
		body.setPageInfo(new PageInfoType());
		body.getPageInfo().setPageSize(3);
		body.getPageInfo().setPageNumber(0);

		GetAuditsResponseType response = port.getAudits(body);
		List<AuditType> audits = response.getAudits().getAudit();
		assertEquals(asList("SMITH", "JSMITH1", "JONES"), asList(audits.get(0).getUserId(), audits.get(1).getUserId(), audits.get(2).getUserId()));
		assertEquals(3, response.getPageInfo().getPageSize());
		// totalSize counts all four matches, not just the three on the page.
		assertEquals(Integer.valueOf(4), response.getPageInfo().getTotalSize());
		AuditType audit = audits.get(1);
		assertEquals(ActionType.RETRIEVE_DOCUMENT, audit.getAction());
		assertEquals("P1", audit.getPatientId());
		assertEquals("123-45-6789", audit.getPatientSSN());
		assertEquals("John Smith", audit.getUserName());
		assertEquals("viewed summary", audit.getDetails());
		assertEquals(Timestamp.valueOf("2026-01-01 10:00:00").getTime(), audit.getAuditTime().toGregorianCalendar().getTimeInMillis());
		// MD joins OCCUPATIONS to Physician; JONES's RN has no row there and shows Unknown.
		assertEquals("Physician", audit.getRoleName());
		assertEquals("Unknown", audits.get(2).getRoleName());

		body.getPageInfo().setPageNumber(1);
		assertEquals(asList("BROWN"), userIds(body));
	}

	@Test
	public void filtersMatchOrWithNotInExclude() throws Exception {
		GetAuditsType body = request();
		assertEquals("newest first", asList("BROWN", "SMITH", "JONES", "JSMITH1"), userIds(body));
		body.setPatientIds(values(false, "P1"));
		// P1 selects the two P1 rows; with notIn, the same list leaves P2 and P3.
		assertEquals(asList("JONES", "JSMITH1"), userIds(body));
		body.setPatientIds(values(true, "P1"));
		assertEquals(asList("BROWN", "SMITH"), userIds(body));

		body = request();
		body.setUserIds(values(false, "smith"));
		// A lone "smith" matches regardless of case and as part of the id, so it catches SMITH and
		// JSMITH1. Negated or listed with others, a value must equal the whole id, so "smith1"
		// misses JSMITH1.
		assertEquals("one user id is a substring", asList("SMITH", "JSMITH1"), userIds(body));
		body.setUserIds(values(true, "smith"));
		assertEquals("a negated one is exact", asList("BROWN", "JONES", "JSMITH1"), userIds(body));
		body.setUserIds(values(false, "jones", "smith1"));
		assertEquals("several are exact", asList("JONES"), userIds(body));

		body = request();
		body.setUserNames(values(true, "bob smith"));
		assertEquals(asList("BROWN", "JONES", "JSMITH1"), userIds(body));

		body = request();
		DatatypeFactory df = DatatypeFactory.newInstance();
		body.setFromDate(df.newXMLGregorianCalendar("2026-01-02T10:00:00"));
		body.setToDate(df.newXMLGregorianCalendar("2026-01-03T10:00:00"));
		// From 01-02 10:00 to 01-03 10:00 catches the audits stamped exactly at both bounds.
		assertEquals("both bounds inclusive", asList("SMITH", "JONES"), userIds(body));
		body.setToDate(null);
		// fromDate stays set; of the rows from 01-02 on, only JONES's details "retrieved" contain
		// "retr" once the spaces are trimmed.
		body.setDetails(" retr ");
		assertEquals(asList("JONES"), userIds(body));
	}

	@Test
	public void organizationsAndRemoteOrganizationsFormOneOrGroup() {
		GetAuditsType body = request();
		body.setOrganizationIds(values(false, "1.%"));
		body.setRemoteOrganizationIds(values(false, "9.%"));
		// JSMITH1 matches by organization 1.1 and JONES by remote organization 9.9, so the two
		// lists are joined by OR, and % matches any rest of the id.
		assertEquals(asList("JONES", "JSMITH1"), userIds(body));
		body.setRemoteOrganizationIds(null);
		body.setOrganizationIds(values(true, "1.%", "2.%"));
		assertEquals(asList("BROWN", "SMITH"), userIds(body));
	}

	@Test
	public void patientTypesSelectRealTestOrBoth() {
		GetAuditsType body = request();
		body.setPatientTypes(null);
		// Null selects the test patients SMITH and JONES, 1 the real patients BROWN and JSMITH1,
		// and 3 all four.
		assertEquals("test patients by default", asList("SMITH", "JONES"), userIds(body));
		body.setPatientTypes(1);
		assertEquals(asList("BROWN", "JSMITH1"), userIds(body));
		body.setPatientTypes(3);
		assertEquals(4, userIds(body).size());
	}

	@Test
	public void getAuditsSummaryCountsByGroupOrOverAll() {
		GetAuditsSummaryType body = new GetAuditsSummaryType();
		body.setGroupByFields(new GroupByFieldsType());
		body.getGroupByFields().getGroupByField().add(FieldType.PATIENT_ID);
		Map<String, Long> counts = new HashMap<String, Long>();
		// Grouping by patient id counts P1 twice and P2 and P3 once each; this request sets no
		// patient type, yet all four rows are counted.
		for (AuditSummaryType summary : port.getAuditsSummary(body).getAuditSummaries().getAuditSummary())
			counts.put(summary.getSummaryFields().getSummaryField().get(0), summary.getCount());
		assertEquals(Map.of("P1", 2L, "P2", 1L, "P3", 1L), counts);

		// Without group fields, a single summary counts every audit and carries no field values.
		body.setGroupByFields(null);
		List<AuditSummaryType> summaries = port.getAuditsSummary(body).getAuditSummaries().getAuditSummary();
		assertEquals(1, summaries.size());
		assertEquals(4, summaries.get(0).getCount());
		assertNull(summaries.get(0).getSummaryFields());
	}

	@Test
	public void badSortOrGroupFieldIsAFault() throws Exception {
		// The string closes the request's start tag after the namespace and adds patientTypes 3.
		// Raw XML is posted because the generated FieldType enum cannot hold "bogus".
		String filters = "xmlns:a=\"urn:gov:va:med:nhin:adapter:audit\"><a:patientTypes>3</a:patientTypes>";
		String response = post("AuditManagerService", "<a:getAuditsRequest " + filters
				+ "<a:sortFields><a:sortField><a:field>bogus</a:field></a:sortField></a:sortFields></a:getAuditsRequest>");
		// An unknown field name returns a SOAP fault with HTTP 500, for sorting and for grouping
		// alike.
		assertTrue(response, response.startsWith("500") && response.contains("There was an error process this request"));
		response = post("AuditManagerService", "<a:getAuditsSummaryRequest " + filters
				+ "<a:groupByFields><a:groupByField>bogus</a:groupByField></a:groupByFields></a:getAuditsSummaryRequest>");
		assertTrue(response, response.startsWith("500") && response.contains("There was an error process this request"));
	}

	@Test
	public void storeAuditPersistsNewAndMergesKnownAtServerTime() {
		Audit audit = new Audit();
		audit.setAction("Retrieve Document");
		audit.setPatientId("P7");
		audit.setAuditTime(new Date(0));
		// The stored time is the server's clock, not the epoch set above; one second of slack
		// allows for timestamps coarser than a millisecond.
		long before = System.currentTimeMillis() - 1000;
		manager.storeAudit(audit);
		List<Audit> stored = manager.getAuditsByICN("P7", null, null);
		assertEquals(1, stored.size());
		assertTrue(stored.get(0).getAuditTime().getTime() >= before);

		stored.get(0).setUserId("NEWUSER");
		// storeAudit with a known id updates the row: P7 still has one audit, now with the new
		// user id.
		manager.storeAudit(stored.get(0));
		stored = manager.getAuditsByICN("P7", null, null);
		assertEquals(1, stored.size());
		assertEquals("NEWUSER", stored.get(0).getUserId());
	}

	@Test
	public void namedQueriesAreDateBoundedOnlyWithBothDates() {
		// Of P1's audits only JONES at 01-02 lies in this range; with either bound null the range
		// is dropped and both P1 audits return. JSMITH1's audit at 01-01 falls before from.
		Date from = Timestamp.valueOf("2026-01-02 10:00:00"), to = Timestamp.valueOf("2026-01-03 10:00:00");
		assertEquals(1, manager.getAuditsByICN("P1", from, to).size());
		assertEquals(2, manager.getAuditsByICN("P1", from, null).size());
		assertEquals(1, manager.getAuditsByICN("P1", from, to, "Retrieve Document").size());
		assertEquals(2, manager.getAuditsByICN("P1", null, to, "Retrieve Document").size());
		assertEquals(0, manager.getAuditsByICN("P1", null, null, "Other").size());
		assertEquals(0, manager.getAuditsByUserId("JSMITH1", from, to).size());
		assertEquals("JSMITH1", manager.getAuditsByUserId("JSMITH1", null, to).get(0).getUserId());
	}

	@Test
	public void reportOverloadsReturnEveryPatientUnpaged() {
		List<AuditsReport> reports = manager.getAuditsByICN("P1", null, null, new String[] {"Retrieve Document"});
		// The report lookups mix patient types: P1 yields JONES, a test patient, and JSMITH1, a
		// real one, newest first.
		assertEquals(asList("JONES", "JSMITH1"), asList(reports.get(0).getUserId(), reports.get(1).getUserId()));
		assertEquals("000123456", reports.get(0).getPatientSsnEx());
		assertEquals(Integer.valueOf(1), reports.get(0).getIsTestPatient());
		// Only SMITH's organization 3.3 matches 3.%; -1 for page size and number returns the rows
		// unpaged.
		assertEquals(1, manager.getAudits(null, null, null, false, new String[] {"3.%"}, false, null, false, null, false, -1, -1).size());
		// "summ" matches only JSMITH1's "viewed summary", and JSMITH1 is a real patient, so this
		// overload includes real patients too.
		reports = manager.getAudits(null, null, null, false, null, false, null, false, null, false, "summ", -1, -1);
		assertEquals("JSMITH1", reports.get(0).getUserId());
		assertEquals(1, reports.size());
	}
}
