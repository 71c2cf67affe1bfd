package com.ibm.mesa.core.catalogs;

/**
 * The message code of a system event, such as CWSVA0073I.
 */
public class EventId {

	private final String messageCode;

	/**
	 * A null code makes MesaLog.logSystemEvent throw NullPointerException.
	 */
	public EventId(String messageCode) {
		this.messageCode = messageCode;
	}

	public String getMessageCode() {
		return messageCode;
	}
}
