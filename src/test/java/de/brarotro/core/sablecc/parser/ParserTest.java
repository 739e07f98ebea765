/*
 * Checks the generated parser against answer strings: each result form yields its node type, terms
 * become number, variable, atom, list or compound nodes, malformed input raises exceptions that
 * carry a position and token, and nodes report start and end positions. The helpers parse a fresh
 * input and downcast, so a tree of another shape fails the test with a ClassCastException.
 */
package de.brarotro.core.sablecc.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.brarotro.core.sablecc.lexer.Lexer;
import de.brarotro.core.sablecc.lexer.LexerException;
import de.brarotro.core.sablecc.node.AAtomTerm;
import de.brarotro.core.sablecc.node.ACallBackResult;
import de.brarotro.core.sablecc.node.ACompoundTerm;
import de.brarotro.core.sablecc.node.AEmptyMoreParams;
import de.brarotro.core.sablecc.node.AExceptionResult;
import de.brarotro.core.sablecc.node.AFloatNumber;
import de.brarotro.core.sablecc.node.AIntegerNumber;
import de.brarotro.core.sablecc.node.AInterruptedResult;
import de.brarotro.core.sablecc.node.AListTerm;
import de.brarotro.core.sablecc.node.AMoreParams;
import de.brarotro.core.sablecc.node.ANoResult;
import de.brarotro.core.sablecc.node.ANumberTerm;
import de.brarotro.core.sablecc.node.AParams;
import de.brarotro.core.sablecc.node.AProgressResult;
import de.brarotro.core.sablecc.node.AVariableTerm;
import de.brarotro.core.sablecc.node.AYesResult;
import de.brarotro.core.sablecc.node.EOF;
import de.brarotro.core.sablecc.node.PResult;
import de.brarotro.core.sablecc.node.PTerm;
import de.brarotro.core.sablecc.node.TComma;

import java.io.PushbackReader;
import java.io.StringReader;

import org.junit.Test;

public class ParserTest {

	/**
	 * getPResult skips the Start wrapper and its EOF token, so tests see the result node directly.
	 */
	private static PResult parse(final String text) throws Exception {
		return new Parser(new Lexer(new PushbackReader(new StringReader(text), 1024))).parse()
				.getPResult();
	}

	private static PTerm yesTerm(final String text) throws Exception {
		return ((AYesResult) parse(text)).getTerm();
	}

	/**
	 * Returns the token text exactly as written, without numeric conversion, so "-1.5e-3" keeps
	 * its sign and exponent.
	 */
	private static String number(final PTerm term) {
		final ANumberTerm number = (ANumberTerm) term;
		return number.getNumber() instanceof AIntegerNumber
				? ((AIntegerNumber) number.getNumber()).getInteger().getText()
				: ((AFloatNumber) number.getNumber()).getFloat().getText();
	}

	private static String atom(final PTerm term) {
		return ((AAtomTerm) term).getName().getText();
	}

	/**
	 * Parameters form a chain: AParams holds the first term, and each AMoreParams holds one term
	 * and the rest of the chain; this follows one link.
	 */
	private static PTerm second(final AParams params) {
		return ((AMoreParams) params.getMoreParams()).getTerm();
	}

	@Test
	public void eachAnswerFormGivesItsNode() throws Exception {
		assertTrue(parse("no") instanceof ANoResult);
		assertEquals("a", atom(yesTerm("yes(a)")));
		assertTrue(parse("interrupted") instanceof AInterruptedResult);
		// The string token text keeps its surrounding double quotes.
		assertEquals("\"boom\"", ((AExceptionResult) parse("exception \"boom\"")).getString().getText());
		assertEquals("3", number(((AProgressResult) parse("progress(3)")).getTerm()));
		final ACompoundTerm callBack = (ACompoundTerm) ((ACallBackResult) parse("call_back(f(x))"))
				.getTerm();
		assertEquals("f", callBack.getName().getText());
		assertEquals("x", atom(((AParams) callBack.getParams()).getTerm()));
	}

	@Test
	public void termsAreReadIntoTheirNodes() throws Exception {
		assertEquals("42", number(yesTerm("yes(42)")));
		assertEquals("-1.5e-3", number(yesTerm("yes(-1.5e-3)")));
		assertEquals("_X1", ((AVariableTerm) yesTerm("yes(_X1)")).getVariable().getText());
		assertEquals("foo_Bar", atom(yesTerm("yes(foo_Bar)")));
		// Quoted atoms keep their quotes and the doubled inner quote unchanged; the parser does no
		// unescaping.
		assertEquals("'it''s'", atom(yesTerm("yes('it''s')")));
		// An empty list is read as an atom, not as an AListTerm.
		assertEquals("[]", atom(yesTerm("yes([])")));

		final AParams list = (AParams) ((AListTerm) yesTerm("yes([1, b, C])")).getParams();
		assertEquals("1", number(list.getTerm()));
		assertEquals("b", atom(second(list)));
		// The third element sits two links down the chain, and the chain ends in AEmptyMoreParams.
		final AMoreParams third = (AMoreParams) ((AMoreParams) list.getMoreParams()).getMoreParams();
		assertEquals("C", ((AVariableTerm) third.getTerm()).getVariable().getText());
		assertTrue(third.getMoreParams() instanceof AEmptyMoreParams);

		// Inside a term, no and yes are ordinary atoms rather than result keywords.
		final AParams outer = (AParams) ((ACompoundTerm) yesTerm("yes(f(g(no), yes))")).getParams();
		final ACompoundTerm inner = (ACompoundTerm) outer.getTerm();
		assertEquals("g", inner.getName().getText());
		assertEquals("no", atom(((AParams) inner.getParams()).getTerm()));
		assertEquals("yes", atom(second(outer)));
	}

	@Test
	public void malformedAnswerNamesWhatWasExpected() throws Exception {
		try {
			parse("yes(a,b)");
			fail();
		} catch (final ParserException e) {
			assertEquals("[1,6] expecting: ')'", e.getMessage());
			assertTrue(e.getToken() instanceof TComma);
		}
		try {
			// Empty input fails on the EOF token at [1,1]; startsWith is used because the list of
			// expected tokens goes on after 'yes'.
			parse("");
			fail();
		} catch (final ParserException e) {
			assertTrue(e.getMessage().startsWith("[1,1] expecting: 'no', 'yes'"));
			assertTrue(e.getToken() instanceof EOF);
		}
	}

	@Test(expected = LexerException.class)
	public void unknownCharacterIsALexerError() throws Exception {
		// No token rule matches %, so the lexer rejects the input before the parser sees it.
		parse("yes(%)");
	}

	@Test
	public void nodesSpanFromFirstToLastToken() throws Exception {
		final AYesResult yes = (AYesResult) parse("yes(\n  f( [a,\n b] ) )");
		assertEquals("(1,1)", yes.getStartPos().toString());
		assertEquals("(3,8)", yes.getEndPos().toString());
		final ACompoundTerm f = (ACompoundTerm) yes.getTerm();
		assertEquals("(2,3)", f.getStartPos().toString());
		assertEquals("(3,6)", f.getEndPos().toString());
		final AListTerm list = (AListTerm) ((AParams) f.getParams()).getTerm();
		assertEquals("(2,6)", list.getStartPos().toString());
		assertEquals("(3,4)", list.getEndPos().toString());
	}
}
