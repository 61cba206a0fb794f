/*
 * Message handed to GameView.postEvent: the short type picks what happens, and data carries an
 * optional payload.
 */
package de.dordalix.kebabdeluxe;

/**
 * Event with a numeric type and an optional payload, which stays null with the one-argument
 * constructor.
 */
public final class Event {

	short type;
	Object data;
	
	public Event( short pType ) {
		type = pType;
	}

	public Event( short pType, Object pData ) {
		type = pType;
		data = pData;
	}

}
