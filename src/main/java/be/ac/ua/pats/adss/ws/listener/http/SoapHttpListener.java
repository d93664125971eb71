package be.ac.ua.pats.adss.ws.listener.http;

import be.ac.ua.pats.adss.gui.MiniSOAPMonitor;
import be.ac.ua.pats.adss.gui.components.SoapMonitorTable;
import be.ac.ua.pats.adss.gui.components.Utilities;
import be.ac.ua.pats.adss.ws.handlers.MessageHandler;
import be.ac.ua.pats.adss.ws.listener.SoapUtilities;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.addressing.MessageHeaders;
import org.apache.muse.ws.addressing.WsaConstants;
import org.apache.muse.ws.addressing.soap.SoapConstants;
import org.apache.muse.ws.addressing.soap.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * 
 * A SOAP/HTTP listener implementation based on the JRE HttpServer.
 * 
 */
public class SoapHttpListener {

	// The singleton instance of this class.
	private static SoapHttpListener _instance = null;
	// The HttpServer managed by this class.
	private HttpServer _server = null;
	
	// Enumeration of the current server status
	private enum Status {RUNNING, PENDING, STOPPED};
	
	// Attribute holding the current server status
	private static Status _status = Status.STOPPED;

	/**
	 * Protected constructor creating the SoapHttpListener singleton instance. The
	 * HttpServer is configured with an executor thread-pool to handle multiple /
	 * parallel SOAP messages.
	 * 
	 * @param port
	 * @param context
	 * @throws IOException
	 *             thrown in case of an HTTP binding problem of the
	 *             HttpServer
	 */
	protected SoapHttpListener(int port, String context) throws IOException {
		// A backlog of 0 lets the system pick its default queue length for pending connections.
		_server = HttpServer.create(new InetSocketAddress(port), 0);
		_server.createContext(context, new HttpHandler() {
			@Override
			public void handle(HttpExchange he) throws IOException {
				// HTTP_OK also serves as the "no error yet" marker checked after parsing.
				int httpCode = HttpURLConnection.HTTP_OK;
				
				// Extract the request headers
				Headers httpHeaders = he.getRequestHeaders();
				
				// determine SOAP version
				String soapVersion = HttpUtilities.getSoapVersionURI(httpHeaders);
				String soapResponseString = null;
				
				// Check if HTTP POST method is used
				if(!he.getRequestMethod().equalsIgnoreCase("POST")) {
					 // HTTP ERROR 405 unsupported method
					httpCode = HttpURLConnection.HTTP_BAD_METHOD;
				} else if (soapVersion == null) {
					// invalid, unknown soap version or encoding
					httpCode = HttpURLConnection.HTTP_UNSUPPORTED_TYPE;
				} else {
					 Document soapDocument = null;
					 try {
						 // An IOException from reading the body is not caught and leaves the
						 // handler.
						 soapDocument = parseDocument(he.getRequestBody());
					 } catch (SAXException e) {
						// HTTP ERROR 400 bad request
						// Invalid XML structure
						httpCode = HttpURLConnection.HTTP_BAD_REQUEST;
					}	
					 
					// Only a parsed body reaches envelope validation. A 405, 415 or 400 answer is
					// sent with an empty body.
					if(httpCode == HttpURLConnection.HTTP_OK) {
						// Validating the SOAP 1.1 / SOAP 1.2 envelope structure
						MessageHeaders wsaHeaders = null; 
						// A SoapFault from validation, action matching, handler lookup or the
						// handler itself becomes a fault envelope in the request's SOAP version
						// with status 500.
						try {
							SoapUtilities.validateSoapEnvelope(soapVersion, soapDocument);
							wsaHeaders = SoapUtilities.validateWSAHeaders(soapVersion, soapDocument);
							
							if(HttpUtilities.validateHttpWSAHeaders(httpHeaders, soapVersion, wsaHeaders)) {
								MiniSOAPMonitor.logSoapMsg(XmlUtils.getDocumentRoot(soapDocument),wsaHeaders.getAction(),SoapMonitorTable.Direction.INCOMING);
							} else {
								// A mismatch is logged without an action before the fault is
								// raised.
								MiniSOAPMonitor.logSoapMsg(XmlUtils.getDocumentRoot(soapDocument),null,SoapMonitorTable.Direction.INCOMING);
								SoapFault fault = new SoapFault("HTTP action header not matching WS-A action URI.");
								fault.setCode(SoapConstants.SENDER_QNAME);
								fault.setSubCode(WsaConstants.INVALID_HEADER_FAULT_QNAME);
								throw fault;
							}
							// The action must match a registered key exactly.
							MessageHandler handler = actions.get(wsaHeaders.getAction());
							if(handler == null) {
								SoapFault fault = new SoapFault("The SOAP/HTTP listening service at '"
										+ MiniSOAPMonitor.getEndpointReference().getAddress().toString()
										+ "' does not expose an operation with the WS-Action '"
										+ wsaHeaders.getAction()
										+ "'.");
								
								fault.setCode(SoapConstants.SENDER_QNAME);
								fault.setSubCode(WsaConstants.ACTION_NOT_SUPPORTED_FAULT_QNAME);
								throw fault;
							}
							Element messageBody = handler.process(SoapUtilities.getSoapBody(soapVersion, soapDocument), wsaHeaders);
							// A handler returning null gets status 200 with an empty body.
							if(messageBody != null) {
								if ("http://www.w3.org/2003/05/soap-envelope".equals(soapVersion)) {
									messageBody = SoapUtilities.createSoap12ResponseEnvelope(wsaHeaders,messageBody);
								} else {
									messageBody = SoapUtilities.createSoap11ResponseEnvelope(wsaHeaders,messageBody);									
								}
								soapResponseString = XmlUtils.toString(messageBody,false,false);
								MiniSOAPMonitor.logSoapMsg(messageBody, XmlUtils.getElementText(messageBody,WsaConstants.ACTION_QNAME),SoapMonitorTable.Direction.OUTGOING);
							}
							httpCode = HttpURLConnection.HTTP_OK; // -> message was handled sending back the SOAP response
						} catch (SoapFault errorFault) {
							httpCode = HttpURLConnection.HTTP_INTERNAL_ERROR; // -> error, no need to continue handling the message
							// wsaHeaders is still null when the envelope itself failed validation,
							// so the fault envelope then carries an empty Header.
							Element faultResponse;
							if ("http://www.w3.org/2003/05/soap-envelope".equals(soapVersion)) {
								faultResponse = SoapUtilities.createSoap12FaultEnvelope(wsaHeaders, errorFault);
							} else {
								faultResponse = SoapUtilities.createSoap11FaultEnvelope(wsaHeaders, errorFault);
							}
							soapResponseString = XmlUtils.toString(faultResponse,false,false);
							MiniSOAPMonitor.logSoapMsg(faultResponse, "http://www.w3.org/2005/08/addressing/fault",SoapMonitorTable.Direction.OUTGOING);
						}
					}
				}
				
				if(soapResponseString == null)
					soapResponseString = Utilities.EMPTY_STRING;
				byte[] responseBytes = soapResponseString.getBytes();
				he.sendResponseHeaders(httpCode, responseBytes.length);
				OutputStream os = he.getResponseBody();
				os.write(responseBytes);
				os.close();
			}
		});
		// A cached pool runs concurrent exchanges on separate threads, so handlers and the shared
		// action map are used from several threads at once.
		_server.setExecutor(Executors.newCachedThreadPool());
	}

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
	
	/**
	 * Method yielding the HttpServer reference managed by this singleton instance.
	 * 
	 * @return The HttpServer reference.
	 */
	private HttpServer getHttpServer() {
		return _server;
	}

	/**
	 * Method to retrieve this singleton instance's single (!) SoapHttpListener
	 * instance eventually construction the one run-time instance using the right
	 * initialization parameters.
	 * 
	 * @param port
	 * @param context
	 * @return The singleton instance of the SoapHttpListener.
	 */
	private static SoapHttpListener getInstance(int port, String context) throws IOException {
		// A construction failure, such as a port in use, is logged, leaves the instance null, so a
		// later call tries again, and reaches the caller.
		if (_instance == null) {
			try {
				_instance = new SoapHttpListener(port, context);
			} catch (IOException e) {
				e.printStackTrace();
				_instance = null;
				throw e;
			}
		}
		return _instance;
	}

	/**
	 * Start method if the SoapHttpListener is not yet active.
	 * 
	 * @param port
	 * @param context
	 * @throws SoapListenerAlreadyActive
	 * @throws IOException 
	 */
	public static void start(int port, String context)
			throws SoapListenerAlreadyActive, IOException {
		// Only one server may run at a time. stop clears the instance, so a later start can bind a
		// new port or context.
		if(_instance != null)
			throw new SoapListenerAlreadyActive();
		getInstance(port, context).getHttpServer().start();
		MiniSOAPMonitor.logSystemEvent("HTTP Server started at " + HttpUtilities.getLocalURI(context, port));
		_status = Status.RUNNING;
	}

	// Maximum interval in seconds that the HttpServer is kept alive to handle new
	// connections for the purposes of graceful termination.
	private static int STOP_DELAY = 5;
	
	/**
	 * Stop method.
	 * 
	 * @param delay
	 * @throws SoapListenerNotActive
	 */
	public static void stop(int delay) throws SoapListenerNotActive {
		if(_instance == null)
			throw new SoapListenerNotActive();
		// isRunning reports false from here on, while open exchanges may still be completing.
		_status = Status.PENDING;
		MiniSOAPMonitor.logSystemEvent("Initiate shutdown sequence - delaying 5 sec...");
		// HttpServer.stop closes the listener at once and waits at most delay seconds for open
		// exchanges to finish.
		_instance.getHttpServer().stop(delay);
		MiniSOAPMonitor.logSystemEvent("HttpServer shut down completed.");
		_instance = null;
		_status = Status.STOPPED;
	}
	
	public static void stop() throws SoapListenerNotActive {
		stop(STOP_DELAY);
	}
	
	/**
	 * True only between a completed start and the beginning of stop.
	 */
	public static boolean isRunning(){
		if(Status.RUNNING.equals(_status))
			return true;
		return false;
	}
	
	// The action handler Map for processing incoming SOAP messages.
	private static final Map<String,MessageHandler> actions = new HashMap<String,MessageHandler>();
	
	/**
	 * Method to add new action/handler pairs to the single action handler map.
	 * 
	 * @param action
	 * @param handler
	 */
	public static void registerActionHandler(String action, MessageHandler handler) {
		// A later registration for the same action replaces the earlier handler. The map is read
		// by the request threads.
		actions.put(action, handler);
	}
	
	/**
	 * Exception thrown if a startup action is executed on an already started
	 * acceptor.
	 */
	public static final class SoapListenerAlreadyActive extends Exception {
	}

	/**
	 * Exception thrown if a stop action is executed on an not yet running
	 * acceptor.
	 */
	public static final class SoapListenerNotActive extends Exception {
	}

}
