/*
 * Builds a lexer and parser over the first argument, walks the resulting tree with an adapter
 * whose defaultOut fires after a node's children, and so prints in post-order; lexer or parser
 * failures print their message and end the process.
 */
import de.brarotro.core.sablecc.analysis.DepthFirstAdapter;
import de.brarotro.core.sablecc.lexer.Lexer;
import de.brarotro.core.sablecc.lexer.LexerException;
import de.brarotro.core.sablecc.node.Node;
import de.brarotro.core.sablecc.node.Start;
import de.brarotro.core.sablecc.parser.Parser;
import de.brarotro.core.sablecc.parser.ParserException;

import java.io.PushbackReader;
import java.io.StringReader;

/**
 * Parses the answer given as the first argument and prints each node of its tree but Start with its
 * source positions, the result node last.
 */
public class PrintAnswer {

	public static void main(final String[] args) throws Exception {
		// Reading args[0] throws ArrayIndexOutOfBoundsException when no argument is given, and
		// that is not caught here.
		try {
			new Parser(new Lexer(new PushbackReader(new StringReader(args[0]), 1024))).parse()
					.apply(new DepthFirstAdapter() {
						@Override
						public void defaultOut(final Node node) {
							// Start is the tree root and would otherwise print last, after the
							// result node.
							if (!(node instanceof Start)) {
								System.out.println(node.getClass().getSimpleName() + " "
										+ node.getStartPos() + "-" + node.getEndPos());
							}
						}
					});
		} catch (ParserException | LexerException e) {
			System.out.println(e.getMessage());
			// Exit status 1 lets callers tell a rejected answer from a printed tree; other
			// exceptions propagate out of main.
			System.exit(1);
		}
	}
}
