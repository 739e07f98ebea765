/*
 * Gives each token type the column number that parse uses in the action table, from 0 for TNo up
 * to 16 for EOF. Parser.index sets index to -1, applies this visitor and reads index back, so
 * token types without a case here keep -1 and parse skips them. The numbers must match the columns
 * that parser.dat was built with.
 */
package de.brarotro.core.sablecc.parser;

import de.brarotro.core.sablecc.analysis.AnalysisAdapter;
import de.brarotro.core.sablecc.node.EOF;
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

class TokenIndex extends AnalysisAdapter {

	/**
	 * Result slot written by the case methods and read by Parser right after apply.
	 */
	int index;

	public void caseTNo(final TNo node) {
		this.index = 0;
	}

	public void caseTYes(final TYes node) {
		this.index = 1;
	}

	public void caseTInterrupted(final TInterrupted node) {
		this.index = 2;
	}

	public void caseTProgress(final TProgress node) {
		this.index = 3;
	}

	public void caseTCallBack(final TCallBack node) {
		this.index = 4;
	}

	public void caseTException(final TException node) {
		this.index = 5;
	}

	public void caseTComma(final TComma node) {
		this.index = 6;
	}

	public void caseTLPar(final TLPar node) {
		this.index = 7;
	}

	public void caseTRPar(final TRPar node) {
		this.index = 8;
	}

	public void caseTLSq(final TLSq node) {
		this.index = 9;
	}

	public void caseTRSq(final TRSq node) {
		this.index = 10;
	}

	public void caseTInteger(final TInteger node) {
		this.index = 11;
	}

	public void caseTFloat(final TFloat node) {
		this.index = 12;
	}

	public void caseTName(final TName node) {
		this.index = 13;
	}

	public void caseTVariable(final TVariable node) {
		this.index = 14;
	}

	public void caseTString(final TString node) {
		this.index = 15;
	}

	/**
	 * ACCEPT casts the lookahead to EOF, so acceptance is expected on this column.
	 */
	public void caseEOF(final EOF node) {
		this.index = 16;
	}
}
