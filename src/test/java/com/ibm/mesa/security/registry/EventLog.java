/*
 * Test handler that attaches itself to the GLG_events logger when constructed and keeps each
 * record's message text in arrival order, so tests can compare the records with a list.
 */
package com.ibm.mesa.security.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Keeps the records written to the event log GLG_events. */
class EventLog extends Handler {

	final List<String> records = new ArrayList<String>();

	EventLog() {
		Logger.getLogger("GLG_events").addHandler(this);
	}

	public void publish(LogRecord record) {
		records.add(record.getMessage());
	}

	public void flush() {
	}

	public void close() {
	}
}
