/*
 * Stand-in for the interface of the same name in sablecc-runtime 3.4.x: the Lexer that the
 * generator 3.4.0 writes implements it, but sablecc-runtime 3.9.0, which Parser needs for its
 * method-free IParser, no longer has it.
 */
package de.hhu.stups.sablecc.patch;

import java.util.List;

public interface ITokenListContainer {
	List<IToken> getTokenList();
}
