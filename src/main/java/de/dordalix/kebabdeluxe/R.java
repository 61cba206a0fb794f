package de.dordalix.kebabdeluxe;

public final class R {
}
