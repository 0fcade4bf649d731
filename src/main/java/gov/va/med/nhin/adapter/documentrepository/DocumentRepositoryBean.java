/*
 * Stateless bean that reads documents through the named query and saves them by merge.
 */
package gov.va.med.nhin.adapter.documentrepository;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless(name = "DocumentRepository")
public class DocumentRepositoryBean implements DocumentRepositoryLocal {
	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * @return the document, or null when there is none with that id
	 */
	public Document getDocumentByDocumentUniqueId(String documentUniqueId) {
		List<Document> documents = entityManager.createNamedQuery("Document.findByDocumentUniqueId", Document.class)
				.setParameter("documentUniqueId", documentUniqueId).getResultList();
		// The id is the primary key, so the list holds zero or one document; an empty list gives
		// null instead of the NoResultException that getSingleResult would throw.
		return documents.isEmpty() ? null : documents.get(0);
	}

	public void storeDocument(Document document) {
		entityManager.merge(document);
	}
}
