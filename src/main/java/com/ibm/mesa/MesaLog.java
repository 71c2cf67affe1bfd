/*
 * Builds each record from the event's message code followed by " key=value" for each attribute, in
 * the map's iteration order. It logs the record at INFO to the logger named by logName, for
 * example "CWSVA0073I interface=LMI user=alice".
 */
package com.ibm.mesa;

import com.ibm.mesa.core.catalogs.EventId;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes system events, one record each, to the java.util.logging logger
 * named after the event log.
 */
public class MesaLog {

	private final String className;

	public MesaLog(String className) {
		this.className = className;
	}

	public void logSystemEvent(EventId eventId, String logName,
			HashMap<String, String> attributes) {
		StringBuilder record = new StringBuilder(eventId.getMessageCode());
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			record.append(' ').append(attribute.getKey()).append('=')
					.append(attribute.getValue());
		}
		Logger.getLogger(logName).logp(Level.INFO, className,
				"logSystemEvent", record.toString());
	}
}
