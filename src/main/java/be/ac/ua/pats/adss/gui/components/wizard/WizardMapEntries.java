package be.ac.ua.pats.adss.gui.components.wizard;

/**
 * Specifies a set of known map keys which are used by wizard page objects when
 * a map of objects is passed to a method from it.
 * 
 * <br><br>
 * 
 * These keys are used throughout the application for communication among
 * various components.
 */
public interface WizardMapEntries {

	/**
	 * Entries common for both publish-subscribe specifications for the running application.
	 */
	public interface Notification {

		/**
		 * Get the container for the {@link javax.swing.JTable} containing the
		 * resource properties retrieved from the WS-Resource. 
		 */
		public final String RP_TABLE = "resource.properties.data";

		/**
		 * Get the cached resource properties table.
		 */
		public final String CACHE_TABLE = "resource.properties.cache";
		
		
		/**
		 * Get the container for the {@link javax.swing.JTable} containing a set of topic expressions
		 * in form of {@link javax.xml.namespace.QName} and a dialect.
		 */
		public final String TOPIC_TABLE = "topic.expression.table";
		

		/**
		 * Key for specifying whether the WS-Resource supports the destroy operation from WS-ResourceLifetime
		 * specification.
		 */
		public final String WSRL_DESTROY_ENABLED = "wsrl.destroy.enabled";

		
		/**
		 * Key for specifying whether destruction of the WS-Resource is selected.
		 * 
		 * @see WizardMapEntries.Notification#WSRL_DESTROY_ENABLED
		 * @see be.ac.ua.pats.adss.ws.actuators.WsrlDestroyActuatorFactory
		 */
		public final String WSRL_DESTROY_SELECTED = "wsrl.destroy.selected";
	}


	/**
	 * Key containing a value which specifies which specification shall
	 * be used during subscribing for the notifications.
	 */
	public final String PUBLISH_SUBSCRIBE_SPEC = "specification";


	/**
	 * Key containing a reference to the last (or current) chosen
	 * {@link org.apache.muse.ws.addressing.WsaConstants#EPR_QNAME} object
	 * loaded from an EPR file for subscription.
	 */
	public final String WSA_EPR = "endpoint.reference";

	/**
	 * Key containing references to the endpoint references of the WS-Resources
	 * loaded from WS-ResourceLifetime documents.
	 */
	public final String WSRL_EPRS = "wsrl.endpoints";


	/**
	 * Key containing a reference to the last (or current) chosen object
	 * implementing the topic expression filtering strategy.
	 */
	public final String FILTER_OBJECT = "filter.class";


	/**
	 * Key containing a reference to the last (or current) chosen {@link org.apache.muse.ws.resource.metadata.MetadataDescriptor}
	 * object loaded from a Resource Metadata Descriptor (RMD) file for subscription.
	 */
	public final String RMD_DESCRIPTOR = "rmd.descriptor";

	
	/**
	 * Key containing a reference to the last (or current) chosen {@link be.ac.ua.pats.adss.ws.actuators.AbstractActuatorFactory}
	 * object specifying the type and configuration of actuating to be performed.
	 */
	public final String ACTUATOR_FACTORY = "actuator.factory";
	

	/**
	 * Key containing object (type depends on <code>LT_TYPE</code>) for specifying the
	 * lifetime period of any WS-Resource.
	 * 
	 * @see javax.xml.datatype.XMLGregorianCalendar
	 * @see javax.xml.datatype.Duration
	 * @see #LT_TYPE_DATETIME
	 * @see #LT_TYPE_DURATION
	 */
	public final String LT_VALUE = "subscription.lifetime.value";


	/**
	 * Key containing string for selected format for the {@link #LT_VALUE} value. The values of this
	 * parameter is one of the constants of {@link #LT_TYPE_DATETIME} and {@link #LT_TYPE_DURATION}
	 * for xsd:dateTime and xsd:duration respectively.
	 * 
	 * @see #LT_TYPE_DATETIME
	 * @see #LT_TYPE_DURATION
	 */
	public final String LT_TYPE = "subscription.lifetime.type";


	/**
	 * Constant for <code>LT_TYPE</code> for specifying that absolute total subscription lifetime is to be specified in 'xsd:dateTime' format.
	 */
	public final String LT_TYPE_DATETIME = "xsd:dateTime";


	/**
	 * Constant for <code>LT_TYPE</code> for specifying that relative total subscription lifetime is to be specified in xsd:duration format.
	 */
	public final String LT_TYPE_DURATION = "xsd:duration";
}
