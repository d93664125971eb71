/*
 * Checks and builds SOAP envelopes for SOAP 1.2 or SOAP 1.1. The version is chosen by comparing
 * the version string with the SOAP 1.2 envelope URI, and any other value, null included, means
 * SOAP 1.1. On a parsed request the envelope check runs first and accepts only a Header followed
 * by a Body. The header element is then read into WS-Addressing MessageHeaders. The create methods
 * build reply or fault envelopes whose headers are derived from those request headers, or an empty
 * Header when none were read.
 */
package be.ac.ua.pats.adss.ws.listener;

import javax.xml.namespace.QName;

import org.apache.axiom.soap.SOAP11Constants;
import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.addressing.MessageHeaders;
import org.apache.muse.ws.addressing.soap.SoapConstants;
import org.apache.muse.ws.addressing.soap.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SoapUtilities {
	//
	// Validation
	//
	@SuppressWarnings("restriction")
	public static void validateSoapEnvelope(String soapVersion, Document doc) throws SoapFault {
		boolean isSoap12 = "http://www.w3.org/2003/05/soap-envelope".equals(soapVersion);
		Element docRoot = XmlUtils.getDocumentRoot(doc);
		// The envelope must hold exactly a header and a body
		Element[] children = XmlUtils.getAllElements(docRoot);
		// Only element children are counted, so whitespace and comments between them are ignored,
		// but an envelope holding just a Body, or holding extra elements, fails here.
		if (children.length != 2) {
			throw new SoapFault("Not a valid SOAP envelope!");
		}
		// The order is checked too: child 0 must be the Header and child 1 the Body, both in the
		// chosen version's namespace, so a SOAP 1.1 envelope sent under the SOAP 1.2 version is
		// rejected.
		if (isSoap12 && (
				!SoapConstants.ENVELOPE_QNAME.equals(XmlUtils.getElementQName(docRoot)) ||
				!SoapConstants.HEADER_QNAME.equals(XmlUtils.getElementQName(children[0])) ||
				!SoapConstants.BODY_QNAME.equals(XmlUtils.getElementQName(children[1])))) {
			throw new SoapFault("Not a valid SOAP 1.2 envelope!");
		}
		if (!isSoap12 && (
				!XmlUtils.getElementQName(docRoot).equals(new QName(SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI, "Envelope")) ||
				!XmlUtils.getElementQName(children[0]).equals(new QName(SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI, "Header")) ||
				!XmlUtils.getElementQName(children[1]).equals(new QName(SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI, "Body")))) {
			throw new SoapFault("Not a valid SOAP 1.1 envelope!");
		}
	}

	public static MessageHeaders validateWSAHeaders(String soapVersion, Document doc) throws SoapFault {
		// Any NullPointerException raised while finding the Header or reading it into
		// MessageHeaders is rethrown as a SoapFault, so callers only have to handle SoapFault.
		try {
			boolean isSoap12 = "http://www.w3.org/2003/05/soap-envelope".equals(soapVersion);
			Element docRoot = XmlUtils.getDocumentRoot(doc);
			Element headerElement = XmlUtils.getElement(docRoot, isSoap12 ? SoapConstants.HEADER_QNAME : new QName(SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI, "Header"));
			return new MessageHeaders(headerElement);
		} catch (NullPointerException e) {
			e.printStackTrace();
			throw new SoapFault(e);
		}
	}

	//
	// Others
	//
	public static Element getSoapBody(String version, Document doc) {
		Element docRoot = XmlUtils.getDocumentRoot(doc);
		if ("http://www.w3.org/2003/05/soap-envelope".equals(version)) {
			return XmlUtils.getElement(docRoot, SoapConstants.BODY_QNAME);
		} else {
			return XmlUtils.getElement(docRoot, new QName(SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI, "Body"));
		}
	}

	public static Element createSoap12FaultEnvelope(MessageHeaders headers, SoapFault fault) {
		Document newDocument = XmlUtils.createDocument();
		Element newRoot = XmlUtils.createElement(newDocument, SoapConstants.ENVELOPE_QNAME);

		// With no request headers an empty Header still keeps the envelope at the two children the
		// validator expects; otherwise fault headers are derived from the request headers and
		// written into the new document.
		newRoot.appendChild(headers == null
				? XmlUtils.createElement(newDocument, SoapConstants.HEADER_QNAME)
				: headers.createFaultHeaders().toXML(newDocument));

		Element faultBody = XmlUtils.createElement(newDocument, SoapConstants.BODY_QNAME, fault.toXML(newDocument));
		newRoot.appendChild(faultBody);

		return newRoot;
	}

	public static Element createSoap11FaultEnvelope(MessageHeaders headers, SoapFault fault) {
		Document newDocument = XmlUtils.createDocument();
		Element newRoot = XmlUtils.createElement(newDocument, new QName(SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI, "Envelope", "soapenv"));

		Element newHeader = XmlUtils.createElement(newDocument, new QName(SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI, "Header", "soapenv"));
		if (headers != null) {
			// Only the child elements of the produced header XML are moved into the soapenv Header
			// built above, so the SOAP 1.1 header element keeps the soapenv prefix.
			headers = headers.createFaultHeaders();
			Element[] tmpElements = XmlUtils.getAllElements(headers.toXML(newDocument));
			for (int i = 0; i < tmpElements.length; i++) {
				newHeader.appendChild(tmpElements[i]);
			}
		}
		newRoot.appendChild(newHeader);

		Element newBody = XmlUtils.createElement(newDocument, new QName(SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI, "Body", "soapenv"));
		Element faultElement = XmlUtils.createElement(newDocument, new QName(SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI, "Fault", "soapenv"));
		QName faultCode = fault.getCode();
		// The SOAP 1.2 Receiver and Sender codes are mapped to their SOAP 1.1 counterparts, and
		// any other code is written unchanged.
		if (SoapConstants.RECEIVER_QNAME.equals(faultCode))
			faultCode = SOAP11Constants.QNAME_RECEIVER_FAULTCODE;
		else if (SoapConstants.SENDER_QNAME.equals(faultCode))
			faultCode = SOAP11Constants.QNAME_SENDER_FAULTCODE;

		faultElement.appendChild(XmlUtils.createElement(newDocument, new QName(SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI, "faultcode", "soapenv"), faultCode));
		Element reasonElement = XmlUtils.createElement(newDocument, new QName(SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI, "faultstring", "soapenv"), fault.getReason());
		faultElement.appendChild(reasonElement);

		String actor = fault.getRoleURI();
		// The faultactor element is added only when the fault carries a role URI.
		if (actor != null) {
			XmlUtils.setElement(faultElement, new QName(SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI, "faultactor", "soapenv"), actor);
		}

		Element faultDetail = fault.getDetail();
		QName subCode = fault.getSubCode();
		// A detail element is added only when there is a detail or a subcode; with a subcode, the
		// subcode becomes the detail's child element and wraps the fault detail if one exists.
		if (faultDetail != null || subCode != null) {
			Element netDetail = XmlUtils.createElement(newDocument, new QName(SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI, "detail", "soapenv"));
			faultElement.appendChild(netDetail);
			if (subCode != null) {
				netDetail.appendChild(faultDetail != null
						? XmlUtils.createElement(newDocument, subCode, faultDetail)
						: XmlUtils.createElement(newDocument, subCode));
			} else {
				// The detail belongs to another document, so it is imported as a deep copy,
				// because DOM refuses to append a node owned by a different document.
				netDetail.appendChild(newDocument.importNode(faultDetail, true));
			}
		}
		newBody.appendChild(faultElement);
		newRoot.appendChild(newBody);

		return newRoot;
	}

	public static Element createSoap12ResponseEnvelope(MessageHeaders headers, Element payload) {
		// Building the envelope in the payload's own document lets the payload be appended without
		// an import; appending moves it under the new Body.
		Document newDocument = payload != null ? payload.getOwnerDocument() : XmlUtils.createDocument();
		Element newRoot = XmlUtils.createElement(newDocument, SoapConstants.ENVELOPE_QNAME);

		newRoot.appendChild(headers == null
				? XmlUtils.createElement(newDocument, SoapConstants.HEADER_QNAME)
				: headers.createReplyHeaders().toXML(newDocument));

		Element newBody = XmlUtils.createElement(newDocument, SoapConstants.BODY_QNAME);
		if (payload != null) {
			newBody.appendChild(payload);
		}
		newRoot.appendChild(newBody);

		return newRoot;
	}

	public static Element createSoap11ResponseEnvelope(MessageHeaders headers, Element payload) {
		Document newDocument = payload != null ? payload.getOwnerDocument() : XmlUtils.createDocument();
		Element newRoot = XmlUtils.createElement(newDocument, new QName(SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI, "Envelope", "soapenv"));

		Element newHeader = XmlUtils.createElement(newDocument, new QName(SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI, "Header", "soapenv"));
		if (headers != null) {
			headers = headers.createReplyHeaders();
			Element[] tmpElements = XmlUtils.getAllElements(headers.toXML(newDocument));
			for (int i = 0; i < tmpElements.length; i++) {
				newHeader.appendChild(tmpElements[i]);
			}
		}
		newRoot.appendChild(newHeader);

		Element newBody = XmlUtils.createElement(newDocument, new QName(SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI, "Body", "soapenv"));
		if (payload != null) {
			newBody.appendChild(payload);
		}
		newRoot.appendChild(newBody);

		return newRoot;
	}
}
