/*
 * Reads the HTTP headers of a SOAP request. It picks the SOAP version from the Content-Type and
 * checks the HTTP action, taken from the SOAPAction header or the Content-Type action parameter,
 * against the WS-Addressing action. It also builds a local http address from the host IP, a port
 * and a context path.
 */
package be.ac.ua.pats.adss.ws.listener.http;

import be.ac.ua.pats.adss.gui.components.Utilities;

import com.sun.net.httpserver.Headers;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

import org.apache.muse.ws.addressing.MessageHeaders;

public class HttpUtilities {
	
	private static final String HTTP_CONTENT_TYPE = "Content-Type";
	public static final String HTTP_CHAR_SET_ENCODING = "charset";
	public static final String HTTP_SOAP_11_ACTION_HEADER = "SOAPAction";
	public static final String HTTP_SOAP_12_ACTION_PARAM = "action";

	public static final String getSoapVersionURI(Headers httpHeaders) {
		String contentType = httpHeaders.getFirst(HTTP_CONTENT_TYPE);
		if(contentType == null) {
			return null;
		}
		// The charset comparison is case-sensitive: "text/xml; charset=utf-8" yields "utf-8", so
		// the method returns null just as it does for an unknown type.
		if(!getCharSetEncoding(contentType).equals("UTF-8")) {
			return null;
		}
		// A prefix match, so "application/soap+xml; action=urn:a" is still recognised as SOAP 1.2.
		if(contentType.startsWith("application/soap+xml"))
			return "http://www.w3.org/2003/05/soap-envelope";
		if(contentType.startsWith("text/xml"))
			return "http://schemas.xmlsoap.org/soap/envelope/";
		
		return null;
	}
	
	public static boolean validateHttpWSAHeaders(Headers httpHeaders, String soapURI, MessageHeaders wsa) {
		String contentType = httpHeaders.getFirst(HTTP_CONTENT_TYPE);
		boolean isSoap12 = "http://www.w3.org/2003/05/soap-envelope".equals(soapURI);
		
		// SOAP 1.1 vs SOAP 1.2 check
		String httpSOAP11Action = httpHeaders.getFirst(HTTP_SOAP_11_ACTION_HEADER);
		if(httpSOAP11Action != null) {
			httpSOAP11Action = httpSOAP11Action.replaceAll("\"", Utilities.EMPTY_STRING);
		}
		String httpSOAP12Action = getActionParameter(contentType);
		
		// SOAP 1.1 fails if the Content-Type carries an action parameter, or if a SOAPAction
		// header is present and differs from the WS-A action; an absent SOAPAction passes. SOAP
		// 1.2 fails if a SOAPAction header is present, or if the action parameter is present and
		// differs.
		if ((!isSoap12 && (httpSOAP12Action != null || ((httpSOAP11Action == null || !wsa.getAction().equals(httpSOAP11Action)) && httpSOAP11Action != null )))
				|| (isSoap12 && (httpSOAP11Action != null || ((httpSOAP12Action == null || !wsa.getAction().equals(httpSOAP12Action))) && httpSOAP12Action != null))) {
			return false;			
		}
		return true;
				
	}

	
	private static String getActionParameter(String contentType) {
		if(contentType == null) return null;
		int indexOfAction = contentType.indexOf(HTTP_SOAP_12_ACTION_PARAM);
		if(indexOfAction == -1) return null;
		// Example: for "application/soap+xml; action=\"urn:a\"" no ';' follows the '=', so the
		// value runs to the end and is "\"urn:a\"", which becomes urn:a once the quotes are
		// stripped.
		int indexOfEqualsSign = contentType.indexOf("=", indexOfAction);
		int indexOfSemiColon = contentType.indexOf(";", indexOfEqualsSign);
		String value;
		if(indexOfSemiColon > 0) {
			value = contentType.substring(indexOfEqualsSign + 1, indexOfSemiColon);
		} else {
			value = contentType.substring(indexOfEqualsSign + 1, contentType.length()).trim();
		}
		if(value.indexOf('"') != -1) {
			value = value.replaceAll("\"", Utilities.EMPTY_STRING);
		}
		value = value.trim();		
		return value;
	}

	public static String getCharSetEncoding(String contentType) {
		// A missing Content-Type or charset parameter defaults to UTF-8; "text/xml;
		// charset=\"UTF-8\"; x=y" gives "\"UTF-8\"", which becomes UTF-8 once the quotes are
		// removed.
		if(contentType == null) return "UTF-8";
		int indexOfCharSet = contentType.indexOf(HTTP_CHAR_SET_ENCODING);
		if(indexOfCharSet == -1) return "UTF-8";
		int indexOfEqualsSign = contentType.indexOf("=", indexOfCharSet);
		int indexOfSemiColon = contentType.indexOf(";", indexOfEqualsSign);
		String value;
		if(indexOfSemiColon > 0) {
			value = contentType.substring(indexOfEqualsSign + 1, indexOfSemiColon);
		} else {
			value = contentType.substring(indexOfEqualsSign + 1, contentType.length()).trim();
		}
		if(value.indexOf('"') != -1) {
			value = value.replaceAll("\"", Utilities.EMPTY_STRING);
		}
		value = value.trim();		
		return value;
	}
	
	// Derive the local URI of a server on basis of its context
	// Naming schema: http://<ip>:<port>/<context>
	public static URI getLocalURI(String context, int port) {
		String ip = getLocalIP();
		StringBuffer addressValue = new StringBuffer();
		addressValue.append(ip);
		addressValue.append(':');
		addressValue.append(port);
		// An empty context throws StringIndexOutOfBoundsException here.
		if(context.charAt(0) != '/') addressValue.append('/');
		addressValue.append(context);
		return URI.create(addressValue.toString());
	}

	// Pick the local IP address of the host the application is running on
	public static String getLocalIP() {
		String ip = null;
		try {
			ip = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			// If the local host name cannot be resolved, the loopback address is used instead.
			ip = "127.0.0.1";
		}
		StringBuffer addressValue = new StringBuffer();
		addressValue.append("http://");
		addressValue.append(ip);
		return addressValue.toString();
	}
}
