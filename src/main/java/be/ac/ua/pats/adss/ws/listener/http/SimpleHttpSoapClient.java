package be.ac.ua.pats.adss.ws.listener.http;

import be.ac.ua.pats.adss.gui.MiniSOAPMonitor;
import be.ac.ua.pats.adss.gui.components.SoapMonitorTable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.addressing.EndpointReference;
import org.apache.muse.ws.addressing.WsaConstants;
import org.apache.muse.ws.addressing.soap.SimpleSoapClient;
import org.apache.muse.ws.addressing.soap.SoapConnectionHandler;
import org.apache.muse.ws.addressing.soap.SoapConstants;
import org.apache.muse.ws.addressing.soap.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This class sends a message to the indicated destination, using either an
 * automatically generated or specified source endpoint reference, and the
 * wsa:Action as specified. Outgoing and incoming messages are logged to the
 * SOAP monitor. No exception is thrown for message send failure; a SOAP
 * fault is returned instead.
 */
public class SimpleHttpSoapClient extends SimpleSoapClient {

	/**
	 * Shared zero-length array used in place of a null body or null headers, so createMessage
	 * always receives arrays.
	 */
	private static final Element[] _EMPTY_ARRAY = new Element[0];

	/**
	 * Sends a message established by the given input parameters to it's
	 * destination, and waits for the result. The method will not fail on
	 * delivery errors but return those instead.
	 */
	@Override
	public Element[] send(EndpointReference source, EndpointReference destination, String wsaAction, Element[] body, Element[] extraHeaders) {
		if (destination == null)
			throw new NullPointerException("NullDestinationEPR");
		if (wsaAction == null)
			throw new NullPointerException("NullActionURI");
		if (body == null)
			body = _EMPTY_ARRAY;
		if (extraHeaders == null)
			extraHeaders = _EMPTY_ARRAY;

		Element soapRequest = createMessage(source, destination, wsaAction, body, extraHeaders);
		MiniSOAPMonitor.logSoapMsg(soapRequest, wsaAction, SoapMonitorTable.Direction.OUTGOING);

		Element soapResponse = null;
		SoapConnectionHandler handler = getConnectionHandler();

		try {
			// Transform the element to a string using the XML utility.
			String soapAsStr = XmlUtils.toString(soapRequest, false, false);
			// Encoded as UTF-8. No charset parameter is sent, which HttpUtilities reads as UTF-8.
			byte[] soapAsBytes = soapAsStr.getBytes("UTF-8");

			// Create the http connection:
			// open URL connection and write request to it.
			URL url = getDestinationURL(destination);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// The handler sees the connection before the method and content type are set, so the
			// settings below override any it makes.
			if (handler != null) handler.beforeSend(connection);

			connection.setRequestMethod("POST");
			// Every request is labelled SOAP 1.2 whatever envelope was built above.
			connection.setRequestProperty("Content-type", "application/soap+xml");
			connection.setDoOutput(true);
			connection.connect();

			OutputStream output = connection.getOutputStream();
			output.write(soapAsBytes);
			output.flush();
			output.close();

			if (handler != null) handler.afterSend(connection);

			// Read the response (or the error stream) and parse the XML in it
			int rc = connection.getResponseCode();
			InputStream responseStream = null;
			// Non-200 replies are read from the error stream, so a SOAP fault sent with an HTTP
			// error status is still parsed and returned.
			if (rc == HttpURLConnection.HTTP_OK)
				responseStream = connection.getInputStream();
			else
				responseStream = connection.getErrorStream();

			Document responseDoc = parseDocument(responseStream);
			soapResponse = XmlUtils.getFirstElement(responseDoc);

			MiniSOAPMonitor.logSoapMsg(soapResponse, XmlUtils.getElementText(soapResponse, WsaConstants.ACTION_QNAME), SoapMonitorTable.Direction.INCOMING);

			responseStream.close();
			connection.disconnect();
		} catch (Throwable t) {
			SoapFault fault = new SoapFault(t.getMessage(), t);
			Element msg = fault.toXML();
			MiniSOAPMonitor.logSoapMsg(msg, XmlUtils.getElementText(msg, WsaConstants.ACTION_QNAME), SoapMonitorTable.Direction.INCOMING);
			return new Element[]{msg};
		}

		// Returns the Body children of the reply, whether they hold a normal payload or a fault.
		Element responseBody = XmlUtils.getElement(soapResponse, SoapConstants.BODY_QNAME);
		return XmlUtils.getAllElements(responseBody);
	}

	/**
	 * Namespace awareness is required because elements are later found by qualified name. External
	 * entities, external DTD loading and XInclude are switched off.
	 */
	private static Document parseDocument(InputStream input) throws IOException, SAXException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setXIncludeAware(false);
		try {
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return factory.newDocumentBuilder().parse(input);
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		}
	}

}
