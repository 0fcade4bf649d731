/*
 * Stand-in: the gateway's adapter document retrieve service interface. Its WSDL-generated form
 * is served by no package registry, so this is written by hand from what DocRetrieve and its
 * callers need: one document/literal bare operation over the gateway's common types.
 */
package gov.hhs.fha.nhinc.adapterdocretrieve;

import gov.hhs.fha.nhinc.common.nhinccommonadapter.RespondingGatewayCrossGatewayRetrieveRequestType;
import ihe.iti.xds_b._2007.RetrieveDocumentSetResponseType;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService(name = "AdapterDocRetrievePortType", targetNamespace = "urn:gov:hhs:fha:nhinc:adapterdocretrieve")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface AdapterDocRetrievePortType {
	@WebMethod(operationName = "RespondingGateway_CrossGatewayRetrieve", action = "urn:RespondingGateway_CrossGatewayRetrieve")
	@WebResult(name = "RetrieveDocumentSetResponse", targetNamespace = "urn:ihe:iti:xds-b:2007", partName = "body")
	RetrieveDocumentSetResponseType respondingGatewayCrossGatewayRetrieve(
			@WebParam(name = "RespondingGateway_CrossGatewayRetrieveRequest", targetNamespace = "urn:gov:hhs:fha:nhinc:common:nhinccommonadapter", partName = "body")
			RespondingGatewayCrossGatewayRetrieveRequestType respondingGatewayCrossGatewayRetrieveRequest);
}
