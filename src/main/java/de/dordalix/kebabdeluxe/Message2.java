package de.dordalix.kebabdeluxe;

/**
 * Event with a numeric type and an optional payload, which stays null with the one-argument
 * constructor.
 */
public final class Message2 {

	short type;
	Object data;
	
	public Message2( short pType ) {
		type = pType;
	}

	public Message2( short pType, Object pData ) {
		type = pType;
		data = pData;
	}

}
