/*
 * Test classes extend it. startContainer runs before each class but creates the container only on
 * the first call. clearData runs before every test, ahead of any subclass @Before. sql reaches the
 * same database over JDBC, and post speaks raw SOAP to the endpoints.
 */
package gov.va.med.nhin.adapter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts the module once in the embedded container, with its SOAP endpoints on localhost and an
 * in-memory database, and empties the data tables before each test.
 */
public abstract class AdapterTestBase {
	protected static final String BASE_URL = "http://localhost:14080/adapter-services/";
	/**
	 * Static and checked for null, so the container and its database are shared by every test
	 * class in the same JVM.
	 */
	private static EJBContainer container;

	@BeforeClass
	public static void startContainer() {
		if (container == null) {
			Properties p = new Properties();
			p.put("openejb.embedded.remotable", "true");
			// Must match the port in BASE_URL.
			p.put("httpejbd.port", "14080");
			p.put("classes.moduleId", "adapter-services");
			// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection
			// closes, so each sql call sees the container's data.
			p.put("adapterDS.JdbcUrl", "jdbc:h2:mem:adapter;DB_CLOSE_DELAY=-1;MODE=LEGACY");
			container = EJBContainer.createEJBContainer(p);
		}
	}

	@Before
	public void clearData() throws Exception {
		sql("DELETE FROM AUDITS");
		sql("DELETE FROM OCCUPATIONS");
		sql("DELETE FROM DOCUMENTS");
	}

	protected static Context context() {
		return container.getContext();
	}

	protected static void sql(String statement, Object... params) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:adapter", "sa", "");
				PreparedStatement s = c.prepareStatement(statement)) {
			// JDBC parameters count from 1.
			for (int i = 0; i < params.length; i++)
				s.setObject(i + 1, params[i]);
			s.execute();
		}
	}

	/** Posts a SOAP 1.1 envelope around body and returns the HTTP status and the response text. */
	protected static String post(String service, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE_URL + service).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		c.getOutputStream().write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + body
				+ "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
		// getInputStream throws for status 400 and above, so a SOAP fault, sent with 500, is read
		// from the error stream; the result reads like "500 <s:Envelope ...".
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
