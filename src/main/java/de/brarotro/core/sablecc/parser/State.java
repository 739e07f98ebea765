/*
 * A mutable stack entry whose package-visible fields are not final, and whose node list is stored
 * as passed.
 */
package de.brarotro.core.sablecc.parser;

import java.util.List;

/**
 * One entry of the parse stack: a parser state and the nodes shifted or reduced into it.
 */
final class State {

	int state;
	List<?> nodes;

	State(final int state, final List<?> nodes) {
		this.state = state;
		this.nodes = nodes;
	}
}
