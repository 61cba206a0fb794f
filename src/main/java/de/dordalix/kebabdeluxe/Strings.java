/*
 * Looks up a text at runtime by building a resource name; getIdentifier gives 0 for an unknown
 * name, and that becomes an empty string.
 */
package de.dordalix.kebabdeluxe;

/**
 * Text lookup: id n in language l is the string resource "text" + l + "_" + n, where l is the
 * language byte kept in GameView.language.
 */
public final class Strings {

	static String get(int id) {
		int identifier = GameView.resources.getIdentifier("text" + GameView.language + "_" + id, "string", "de.dordalix.kebabdeluxe");
		return identifier != 0 ? GameView.resources.getString(identifier) : "";
	}
}
