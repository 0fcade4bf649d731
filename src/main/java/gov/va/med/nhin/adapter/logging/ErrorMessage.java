/*
 * Fixed texts for document retrieve failures; AdHocRetrieveError puts the chosen text at the start
 * of each error line.
 */
package gov.va.med.nhin.adapter.logging;

public enum ErrorMessage {
	IN_DR_NO_HCID("Document retrieve request without a home community id"),
	IN_DR_UNKNOWN_HCID("Document retrieve request for an unknown home community id"),
	IN_DR_UNKNOWN_REPO_ID("Document retrieve request for an unknown repository id"),
	IN_DR_DOC_ID("Document retrieve request for a missing or unknown document id"),
	IN_DR_UNKNOWN("Document retrieve failed");

	/**
	 * Set once per constant by the constructor.
	 */
	private final String message;

	ErrorMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
