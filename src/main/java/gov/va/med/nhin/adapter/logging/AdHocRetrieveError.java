/*
 * Static helpers that build one slf4j error line from an ErrorMessage, the requester's home
 * community id, and either the ids of one document request or a free-text detail.
 */
package gov.va.med.nhin.adapter.logging;

import gov.hhs.fha.nhinc.common.nhinccommon.AssertionType;
import gov.hhs.fha.nhinc.common.nhinccommonadapter.RespondingGatewayCrossGatewayRetrieveRequestType;
import ihe.iti.xds_b._2007.RetrieveDocumentSetRequestType.DocumentRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs one error line for each document retrieve error, naming the requesting home community.
 */
public class AdHocRetrieveError {
	private static final Logger logger = LoggerFactory.getLogger(AdHocRetrieveError.class.getName());

	public static void retrieveError(RespondingGatewayCrossGatewayRetrieveRequestType request, DocumentRequest documentRequest, ErrorMessage message) {
		// Placeholders are filled in argument order; documentRequest must not be null, but null
		// ids inside it print as null.
		logger.error("{} from {}: homeCommunityId={}, repositoryUniqueId={}, documentUniqueId={}", message.getMessage(), requester(request),
				documentRequest.getHomeCommunityId(), documentRequest.getRepositoryUniqueId(), documentRequest.getDocumentUniqueId());
	}

	public static void retrieveError(RespondingGatewayCrossGatewayRetrieveRequestType request, ErrorMessage message, String detail) {
		logger.error("{} from {}: {}", message.getMessage(), requester(request), detail);
	}

	private static String requester(RespondingGatewayCrossGatewayRetrieveRequestType request) {
		AssertionType assertion = request.getAssertion();
		// Falls back to N/A when the request has no assertion or no home community, so logging a
		// malformed request does not throw here.
		return assertion != null && assertion.getHomeCommunity() != null ? assertion.getHomeCommunity().getHomeCommunityId() : "N/A";
	}
}
