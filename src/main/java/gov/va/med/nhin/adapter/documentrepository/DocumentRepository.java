/*
 * Reads a stored document by its unique id and saves one back.
 */
package gov.va.med.nhin.adapter.documentrepository;

public interface DocumentRepository {
	Document getDocumentByDocumentUniqueId(String documentUniqueId);

	void storeDocument(Document document);
}
