/*
 * Turns the lexer's token stream into a syntax tree rooted at Start, using a shift-reduce loop
 * driven by action, goto and error tables that are loaded once from the parser.dat resource. parse
 * peeks each token, maps it to a table column through a TokenIndex visitor, and looks up the
 * current state's row in actionTable to shift, reduce, accept or fail. Each reduceN method pops
 * the entries of its production's right-hand side, builds one node and fills in that node's source
 * positions through checkResult. parse then pushes the new node with the state that goTo picks.
 * The stack, lexer and converter are mutable instance state shared by all these methods, so calls
 * on one instance must not overlap.
 */
package de.brarotro.core.sablecc.parser;

import de.hhu.stups.sablecc.patch.IParser;
import de.hhu.stups.sablecc.patch.PositionedNode;
import de.hhu.stups.sablecc.patch.SourcePosition;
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
import de.brarotro.core.sablecc.node.PMoreParams;
import de.brarotro.core.sablecc.node.PNumber;
import de.brarotro.core.sablecc.node.PParams;
import de.brarotro.core.sablecc.node.PResult;
import de.brarotro.core.sablecc.node.PTerm;
import de.brarotro.core.sablecc.node.Start;
import de.brarotro.core.sablecc.node.Switchable;
import de.brarotro.core.sablecc.node.TCallBack;
import de.brarotro.core.sablecc.node.TComma;
import de.brarotro.core.sablecc.node.TException;
import de.brarotro.core.sablecc.node.TFloat;
import de.brarotro.core.sablecc.node.TInteger;
import de.brarotro.core.sablecc.node.TInterrupted;
import de.brarotro.core.sablecc.node.TLPar;
import de.brarotro.core.sablecc.node.TLSq;
import de.brarotro.core.sablecc.node.TName;
import de.brarotro.core.sablecc.node.TNo;
import de.brarotro.core.sablecc.node.TProgress;
import de.brarotro.core.sablecc.node.TRPar;
import de.brarotro.core.sablecc.node.TRSq;
import de.brarotro.core.sablecc.node.TString;
import de.brarotro.core.sablecc.node.TVariable;
import de.brarotro.core.sablecc.node.TYes;
import de.brarotro.core.sablecc.node.Token;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class Parser implements IParser {

	private final Lexer lexer;
	/**
	 * Parse stack kept as a cursor over a linked list. Entries before the cursor are live. Entries
	 * after it are left over from earlier pops and are reused by push, so a State object is
	 * allocated only the first time a given depth is reached.
	 */
	private final ListIterator<State> stack = new LinkedList<State>()
			.listIterator();
	/**
	 * Reused visitor that reports a token's column in the action table; index() resets it before
	 * each use.
	 */
	private final TokenIndex converter = new TokenIndex();

	/**
	 * Action codes are stored in the second column of actionTable rows. The third column is the
	 * target state for SHIFT, the reduction number for REDUCE and an index into errors for ERROR.
	 */
	private static final int SHIFT = 0;
	private static final int REDUCE = 1;
	private static final int ACCEPT = 2;
	private static final int ERROR = 3;

	/**
	 * One row per parser state, each a list of [token index, action, parameter] triples. Entry 0
	 * is the default action used when no later entry matches, and entries from 1 on must be sorted
	 * by token index for the binary search in parse.
	 */
	private final static int[][][] actionTable;
	/**
	 * One row per non-terminal as parse uses them: 0 results, 1 terms, 2 numbers, 3 params, 4
	 * more-params. Each row holds [state, next state] pairs; entry 0 gives the default next state
	 * and the rest must be sorted by state.
	 */
	private final static int[][][] gotoTable;

	private final static String[] errorMessages;
	private final static int[] errors;

	static {
		try {
			{
				// Looked up relative to this class's package, so the data file must sit beside
				// Parser on the class path; a null stream becomes a RuntimeException, which makes
				// class initialisation fail at once.
				InputStream resStream = Parser.class
						.getResourceAsStream("parser.dat");
				if (resStream == null) {
					throw new RuntimeException("The file \"parser.dat\" is missing.");
				}
				DataInputStream s = new DataInputStream(
						new BufferedInputStream(resStream));
				int length;

				// The stream holds the action table, the goto table, the messages and the error
				// indices in that order, each as a big-endian int count followed by its items.
				// Reading them in any other order would misalign every later value.
				length = s.readInt();
				actionTable = new int[length][][];
				for (int i = 0; i < actionTable.length; i++) {
					// Each action row carries its own length, followed by that many triples.
					length = s.readInt();
					actionTable[i] = new int[length][3];
					for (int j = 0; j < actionTable[i].length; j++) {
						for (int k = 0; k < 3; k++) {
							actionTable[i][j][k] = s.readInt();
						}
					}
				}

				length = s.readInt();
				gotoTable = new int[length][][];
				for (int i = 0; i < gotoTable.length; i++) {
					length = s.readInt();
					gotoTable[i] = new int[length][2];
					for (int j = 0; j < gotoTable[i].length; j++) {
						for (int k = 0; k < 2; k++) {
							gotoTable[i][j][k] = s.readInt();
						}
					}
				}

				length = s.readInt();
				errorMessages = new String[length];
				for (int i = 0; i < errorMessages.length; i++) {
					length = s.readInt();
					StringBuilder buffer = new StringBuilder();
					for (int j = 0; j < length; j++) {
						// Messages are stored as a length in chars, followed by that many UTF-16
						// chars read one at a time.
						buffer.append(s.readChar());
					}
					errorMessages[i] = buffer.toString();
				}

				length = s.readInt();
				errors = new int[length];
				for (int i = 0; i < errors.length; i++) {
					errors[i] = s.readInt();
				}

				s.close();
			}
		} catch (IOException e) {
			// A truncated file surfaces as an EOFException, which is an IOException, and is
			// reported the same way as any other read failure.
			throw new RuntimeException(
					"The file \"parser.dat\" is either missing or corrupted.",
					e);
		}
	}

	public Parser(final Lexer lexer) {
		this.lexer = lexer;
	}

	/**
	 * Gives a freshly built non-token node the span of its children: the start of the first popped
	 * entry and the end of the last. For example, reduce1 passes temp_1 (the yes token) and temp_4
	 * (the closing parenthesis), so an AYesResult spans from yes to the parenthesis. Tokens and
	 * nodes that already carry positions are left unchanged.
	 */
	private void checkResult(Object elementToCheck, List<?> beginNodeList,
			List<?> endNodeList) {
		if (elementToCheck instanceof List) {
			List<?> nodeList = (List<?>) elementToCheck;
			if (nodeList.isEmpty()) {
				/*
				 * This list node is empty (probably a star or optional node) and
				 * should have been initialized as such in the production code.
				 */
				return;
			}
			// in case of lists, we take the node of the last element in the
			// list to check
			elementToCheck = nodeList.get(nodeList.size() - 1);
		}
		// Every element that reaches this point must be a PositionedNode; only a non-token node
		// without a start position receives one.
		PositionedNode node = (PositionedNode) elementToCheck;
		if (!(node instanceof Token) && node.getStartPos() == null) {
			assert (node.getEndPos() == null);
			PositionedNode beginNode = findBeginNode(beginNodeList);
			if (beginNode == null) {
				// may happen if we reduce an empty non-terminal (for example an
				// optional or a star) at the start of a file
				node.setStartPos(new SourcePosition(1, 1));
			} else {
				node.setStartPos(beginNode.getStartPos());
			}
			PositionedNode endNode = findEndNode(endNodeList);
			node.setEndPos(endNode.getEndPos());
		} else {
			assert (node.getEndPos() != null);
		}
	}

	/**
	 * Returns the first node of the leftmost popped entry, looking inside it when the entry is
	 * itself a list. An empty list yields null, which checkResult turns into position 1,1.
	 */
	private PositionedNode findBeginNode(List<?> list) {
		Object first = list.get(0);
		if (first instanceof List) {
			List<?> firstElementList = (List<?>) first;
			if (!firstElementList.isEmpty()) {
				return (PositionedNode) firstElementList.get(0);
			}
			return null;
		}
		return (PositionedNode) first;
	}

	/**
	 * Counterpart of findBeginNode for the rightmost entry, taking the last node when that entry
	 * is a list.
	 */
	private PositionedNode findEndNode(List<?> list) {
		Object last = list.get(list.size() - 1);
		if (last instanceof List) {
			List<?> lastElementList = (List<?>) last;
			return (PositionedNode) lastElementList
					.get(lastElementList.size() - 1);
		}
		return (PositionedNode) last;
	}

	/**
	 * Pushes a state together with the nodes that led to it. At the end of the list, add inserts a
	 * new State before the cursor, so it becomes the top. Otherwise the next stale entry is
	 * overwritten and stepped over.
	 */
	private void push(final int state, final List<?> list) {
		if (!this.stack.hasNext()) {
			this.stack.add(new State(state, list));
			return;
		}

		State s = this.stack.next();
		s.state = state;
		s.nodes = list;
	}

	/**
	 * Returns the state to enter after reducing non-terminal index, keyed by the state now on top
	 * of the stack. It must run after the reduceN method has popped its entries, which is why
	 * parse computes list before calling push(goTo(n), list).
	 */
	private int goTo(final int index) {
		final int state = state();
		final int[][] gotoRow = gotoTable[index];

		// binary search on the first column of the row; row 0 holds the default
		int l = 1;
		int r = gotoRow.length - 1;

		// Default next state, kept when the top state has no pair of its own in this row.
		int n = gotoRow[0][1];

		while (l <= r) {
			// The unsigned shift halves the sum correctly even if l + r were to exceed
			// Integer.MAX_VALUE.
			int m = (l + r) >>> 1;

			if (state < gotoRow[m][0]) {
				r = m - 1;
			} else if (state > gotoRow[m][0]) {
				l = m + 1;
			} else {
				n = gotoRow[m][1];
				break;
			}
		}

		return n;
	}

	/**
	 * Reads the top state without removing it: previous() steps the cursor back over the top entry
	 * and next() steps forward again.
	 */
	private int state() {
		final State s = this.stack.previous();
		this.stack.next();
		return s.state;
	}

	/**
	 * Removes the top entry by moving the cursor back over it and returns its nodes; the State
	 * object stays in the list for push to reuse.
	 */
	private List<?> pop() {
		return this.stack.previous().nodes;
	}

	/**
	 * Maps a token to its action-table column by letting the token dispatch to TokenIndex; a token
	 * type with no case there keeps the preset -1.
	 */
	private int index(Switchable token) {
		converter.index = -1;
		token.apply(converter);
		return converter.index;
	}

	/**
	 * Runs the shift-reduce loop until ACCEPT returns the tree or ERROR throws. For the tokens yes
	 * ( X ) and then EOF: yes, ( and X are shifted; reduce7 turns X into an AVariableTerm; ) is
	 * shifted; reduce1 pops those four entries into an AYesResult; and ACCEPT pairs that result
	 * with EOF in a Start.
	 */
	public Start parse() 
		throws ParserException, LexerException, IOException {
		// Starts from state 0; this bottom entry carries no nodes.
		push(0, null);

		while (true) {
			// peek leaves the token in the lexer, so only SHIFT and ACCEPT consume it; after a
			// REDUCE the same lookahead is used again on the next pass.
			Token lastToken = lexer.peek();
			int index = this.index(lastToken);
			// skip tokens the parser does not know (e.g. ignored tokens)
			while (index == -1) {
				lexer.next();
				lastToken = lexer.peek();
				index = this.index(lastToken);
			}
			final int state = state();
			final int[][] actionRow = actionTable[state];
			// Row entry 0 supplies the action for any token index that the search below does not
			// find.
			int action = actionRow[0][1];
			int parameter = actionRow[0][2];

			// binary search on the first column of the row; row 0 holds the default
			int low = 1;
			int high = actionRow.length - 1;

			while (low <= high) {
				int mid = (low + high) >>> 1;

				if (index < actionRow[mid][0]) {
					high = mid - 1;
				} else if (index > actionRow[mid][0]) {
					low = mid + 1;
				} else {
					action = actionRow[mid][1];
					parameter = actionRow[mid][2];
					break;
				}
			}

			List<?> list;
			switch (action) {
			case SHIFT: {
				// The shifted token is wrapped in a one-element list so that every stack entry has
				// the same shape for the reduceN methods.
				list = Collections.singletonList(lexer.next());
				push(parameter, list);
				continue; // next token
			}
			case REDUCE:
				// The parameter is the reduction number. Each case builds one node and pushes it
				// with the state taken from the goto row of that node's non-terminal.
				switch (parameter) {
				case 0:
					list = reduce0(); // reduceNo
					push(goTo(0), list);
					continue;
				case 1:
					list = reduce1(); // reduceYes
					push(goTo(0), list);
					continue;
				case 2:
					list = reduce2(); // reduceInterrupted
					push(goTo(0), list);
					continue;
				case 3:
					list = reduce3(); // reduceException
					push(goTo(0), list);
					continue;
				case 4:
					list = reduce4(); // reduceProgress
					push(goTo(0), list);
					continue;
				case 5:
					list = reduce5(); // reduceCallBack
					push(goTo(0), list);
					continue;
				case 6:
					list = reduce6(); // reduceNumberTerm
					push(goTo(1), list);
					continue;
				case 7:
					list = reduce7(); // reduceVariableTerm
					push(goTo(1), list);
					continue;
				case 8:
					list = reduce8(); // reduceAtomTerm
					push(goTo(1), list);
					continue;
				case 9:
					list = reduce9(); // reduceListTerm
					push(goTo(1), list);
					continue;
				case 10:
					list = reduce10(); // reduceCompoundTerm
					push(goTo(1), list);
					continue;
				case 11:
					list = reduce11(); // reduceFloatNumber
					push(goTo(2), list);
					continue;
				case 12:
					list = reduce12(); // reduceIntegerNumber
					push(goTo(2), list);
					continue;
				case 13:
					list = reduce13(); // reduceParams
					push(goTo(3), list);
					continue;
				case 14:
					list = reduce14(); // reduceEmptyMoreParams
					push(goTo(4), list);
					continue;
				case 15:
					list = reduce15(); // reduceMoreParams
					push(goTo(4), list);
					continue;
				default:
					continue;
				}
			case ACCEPT: {
				// At acceptance the lookahead is consumed as the EOF child of Start, and the top
				// entry supplies the result node.
				final EOF node2 = (EOF) lexer.next();
				final PResult node1 = (PResult) this.pop().get(0);
				return new Start(node1, node2);
			}
			case ERROR:
				// parameter indexes errors, which in turn selects the message, so several states can
				// share one message. The prefix reads like "[3,14] ".
				throw new ParserException(lastToken,
						"[" + lastToken.getLine() + "," + lastToken.getPos()
								+ "] ", errorMessages[errors[parameter]]);
			default:
				continue;
			}
		}
	}

	/**
	 * Single-token results follow one pattern: pop one entry, wrap its token, and pass the same
	 * list as both start and end, so the node spans exactly that token.
	 */
	private List<?> reduce0() {
		final List<?> temp_1 = this.pop();
		final TNo nNo = (TNo) temp_1.get(0);
		final ANoResult result = new ANoResult(nNo);
		this.checkResult(result, temp_1, temp_1);
		return Collections.singletonList(result);
	}

	/**
	 * Entries are popped right to left, so temp_4 is the closing parenthesis and temp_1 is the yes
	 * token; the node's span runs from temp_1 to temp_4.
	 */
	private List<?> reduce1() {
		final List<?> temp_4 = this.pop();
		final List<?> temp_3 = this.pop();
		final List<?> temp_2 = this.pop();
		final List<?> temp_1 = this.pop();
		final TYes nYes = (TYes) temp_1.get(0);
		final TLPar nLPar = (TLPar) temp_2.get(0);
		final PTerm nTerm = (PTerm) temp_3.get(0);
		final TRPar nRPar = (TRPar) temp_4.get(0);
		final AYesResult result = new AYesResult(nYes, nLPar, nTerm, nRPar);
		this.checkResult(result, temp_1, temp_4);
		return Collections.singletonList(result);
	}

	private List<?> reduce2() {
		final List<?> temp_1 = this.pop();
		final TInterrupted nInterrupted = (TInterrupted) temp_1.get(0);
		final AInterruptedResult result = new AInterruptedResult(nInterrupted);
		this.checkResult(result, temp_1, temp_1);
		return Collections.singletonList(result);
	}

	/**
	 * Pops two entries: the keyword token, then the string token that follows it.
	 */
	private List<?> reduce3() {
		final List<?> temp_2 = this.pop();
		final List<?> temp_1 = this.pop();
		final TException nException = (TException) temp_1.get(0);
		final TString nString = (TString) temp_2.get(0);
		final AExceptionResult result = new AExceptionResult(nException,
				nString);
		this.checkResult(result, temp_1, temp_2);
		return Collections.singletonList(result);
	}

	private List<?> reduce4() {
		final List<?> temp_4 = this.pop();
		final List<?> temp_3 = this.pop();
		final List<?> temp_2 = this.pop();
		final List<?> temp_1 = this.pop();
		final TProgress nProgress = (TProgress) temp_1.get(0);
		final TLPar nLPar = (TLPar) temp_2.get(0);
		final PTerm nTerm = (PTerm) temp_3.get(0);
		final TRPar nRPar = (TRPar) temp_4.get(0);
		final AProgressResult result = new AProgressResult(nProgress, nLPar,
				nTerm, nRPar);
		this.checkResult(result, temp_1, temp_4);
		return Collections.singletonList(result);
	}

	private List<?> reduce5() {
		final List<?> temp_4 = this.pop();
		final List<?> temp_3 = this.pop();
		final List<?> temp_2 = this.pop();
		final List<?> temp_1 = this.pop();
		final TCallBack nCallBack = (TCallBack) temp_1.get(0);
		final TLPar nLPar = (TLPar) temp_2.get(0);
		final PTerm nTerm = (PTerm) temp_3.get(0);
		final TRPar nRPar = (TRPar) temp_4.get(0);
		final ACallBackResult result = new ACallBackResult(nCallBack, nLPar,
				nTerm, nRPar);
		this.checkResult(result, temp_1, temp_4);
		return Collections.singletonList(result);
	}

	/**
	 * Wraps a number node already built by reduce11 or reduce12; its positions come from that
	 * inner node.
	 */
	private List<?> reduce6() {
		final List<?> temp_1 = this.pop();
		final PNumber nNumber = (PNumber) temp_1.get(0);
		final ANumberTerm result = new ANumberTerm(nNumber);
		this.checkResult(result, temp_1, temp_1);
		return Collections.singletonList(result);
	}

	private List<?> reduce7() {
		final List<?> temp_1 = this.pop();
		final TVariable nVariable = (TVariable) temp_1.get(0);
		final AVariableTerm result = new AVariableTerm(nVariable);
		this.checkResult(result, temp_1, temp_1);
		return Collections.singletonList(result);
	}

	private List<?> reduce8() {
		final List<?> temp_1 = this.pop();
		final TName nName = (TName) temp_1.get(0);
		final AAtomTerm result = new AAtomTerm(nName);
		this.checkResult(result, temp_1, temp_1);
		return Collections.singletonList(result);
	}

	/**
	 * A list term is a params node between square brackets.
	 */
	private List<?> reduce9() {
		final List<?> temp_3 = this.pop();
		final List<?> temp_2 = this.pop();
		final List<?> temp_1 = this.pop();
		final TLSq nLSq = (TLSq) temp_1.get(0);
		final PParams nParams = (PParams) temp_2.get(0);
		final TRSq nRSq = (TRSq) temp_3.get(0);
		final AListTerm result = new AListTerm(nLSq, nParams, nRSq);
		this.checkResult(result, temp_1, temp_3);
		return Collections.singletonList(result);
	}

	private List<?> reduce10() {
		final List<?> temp_4 = this.pop();
		final List<?> temp_3 = this.pop();
		final List<?> temp_2 = this.pop();
		final List<?> temp_1 = this.pop();
		final TName nName = (TName) temp_1.get(0);
		final TLPar nLPar = (TLPar) temp_2.get(0);
		final PParams nParams = (PParams) temp_3.get(0);
		final TRPar nRPar = (TRPar) temp_4.get(0);
		final ACompoundTerm result = new ACompoundTerm(nName, nLPar, nParams,
				nRPar);
		this.checkResult(result, temp_1, temp_4);
		return Collections.singletonList(result);
	}

	private List<?> reduce11() {
		final List<?> temp_1 = this.pop();
		final TFloat nFloat = (TFloat) temp_1.get(0);
		final AFloatNumber result = new AFloatNumber(nFloat);
		this.checkResult(result, temp_1, temp_1);
		return Collections.singletonList(result);
	}

	private List<?> reduce12() {
		final List<?> temp_1 = this.pop();
		final TInteger nInteger = (TInteger) temp_1.get(0);
		final AIntegerNumber result = new AIntegerNumber(nInteger);
		this.checkResult(result, temp_1, temp_1);
		return Collections.singletonList(result);
	}

	/**
	 * A first term followed by the chain of further parameters built by reduce14 and reduce15.
	 */
	private List<?> reduce13() {
		final List<?> temp_2 = this.pop();
		final List<?> temp_1 = this.pop();
		final PTerm nTerm = (PTerm) temp_1.get(0);
		final PMoreParams nMoreParams = (PMoreParams) temp_2.get(0);
		final AParams result = new AParams(nTerm, nMoreParams);
		this.checkResult(result, temp_1, temp_2);
		return Collections.singletonList(result);
	}

	/**
	 * Empty production: nothing is popped, so goTo sees the same top state as before this
	 * reduction, and the new node is not passed to checkResult.
	 */
	private List<?> reduce14() {
		return Collections.singletonList(new AEmptyMoreParams());
	}

	/**
	 * Right-recursive: a comma and a term in front of the remaining chain, so [a, b] yields
	 * AParams(a, AMoreParams(comma, b, AEmptyMoreParams)).
	 */
	private List<?> reduce15() {
		final List<?> temp_3 = this.pop();
		final List<?> temp_2 = this.pop();
		final List<?> temp_1 = this.pop();
		final TComma nComma = (TComma) temp_1.get(0);
		final PTerm nTerm = (PTerm) temp_2.get(0);
		final PMoreParams nMoreParams = (PMoreParams) temp_3.get(0);
		final AMoreParams result = new AMoreParams(nComma, nTerm, nMoreParams);
		this.checkResult(result, temp_1, temp_3);
		return Collections.singletonList(result);
	}

}
