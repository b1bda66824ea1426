/*
 * Turns an expression string into an Operation tree by recursive descent, with one method per
 * grammar rule. Each method reads characters of text at the shared index pos and returns the node
 * it built. Whitespace is skipped through accept or skipSpaces before a character is inspected.
 * parse runs the top rule and then requires that only whitespace remains. Syntax errors are thrown
 * as IllegalArgumentException carrying the position and the whole text.
 */
package com.ixledex.expression;

import app.engine.ConstantOperation;
import app.engine.VariableOperation;

import com.ixledex.util.Array;

/**
 * Recursive descent parser of float expressions:
 * <pre>
 * expr    := term (('+' | '-') term)*
 * term    := unary (('*' | '/') unary)*
 * unary   := ('+' | '-') unary | power
 * power   := primary ('^' unary)?        right associative: 2^3^2 is 2^9
 * primary := number | '@' index | name '(' expr (',' expr)* ')' | '(' expr ')'
 * </pre>
 * Numbers take a decimal point, an exponent and a trailing 'f', as 1.5e-3f.
 */
public final class ExpressionParser {
	private final String text;
	/**
	 * Index of the next unread character; it only moves forward, except where number backs up over
	 * an exponent that has no digits.
	 */
	private int pos;

	private ExpressionParser(String text) {
		this.text = text;
	}

	/** Parses the whole text; throws IllegalArgumentException on a syntax error. */
	public static Operation parse(String expression) {
		ExpressionParser parser = new ExpressionParser(expression);
		Operation op = parser.expr();
		parser.skipSpaces();
		// Without this check, "1 2" would parse as 1 and silently drop the rest.
		if (parser.pos < expression.length()) throw parser.error("unexpected '" + expression.charAt(parser.pos) + "'");
		return op;
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException(message + " at " + pos + " in \"" + text + "\"");
	}

	private void skipSpaces() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
	}

	/** Skips spaces, then consumes c if it comes next. */
	private boolean accept(char c) {
		skipSpaces();
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!accept(c)) throw error("'" + c + "' expected");
	}

	private Operation expr() {
		Operation op = term();
		for (;;) {
			// The tree built so far becomes the left operand, so + and - associate to the left: 1
			// - 2 - 3 is ((1 - 2) - 3).
			if (accept('+')) op = new BinaryOperation("+", op, term());
			else if (accept('-')) op = new BinaryOperation("-", op, term());
			else return op;
		}
	}

	private Operation term() {
		Operation op = unary();
		for (;;) {
			if (accept('*')) op = new BinaryOperation("*", op, unary());
			else if (accept('/')) op = new BinaryOperation("/", op, unary());
			else return op;
		}
	}

	private Operation unary() {
		// A sign binds looser than ^: -2^2 parses as -(2^2), which gives -4.
		if (accept('-')) return new UnaryOperation("-", unary());
		if (accept('+')) return new UnaryOperation("+", unary());
		Operation op = primary();
		// The exponent is read by unary, which may itself read another ^, so powers nest to the
		// right and a signed exponent such as 2^-1 is allowed.
		if (accept('^')) return new BinaryOperation("^", op, unary());
		return op;
	}

	private Operation primary() {
		skipSpaces();
		if (pos >= text.length()) throw error("operand expected");
		char c = text.charAt(pos);
		if (c == '(') {
			pos++;
			Operation op = expr();
			expect(')');
			return op;
		}
		if (c == '@') {
			pos++;
			int start = pos;
			while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
			if (start == pos) throw error("variable index expected");
			return new VariableOperation(Integer.parseInt(text.substring(start, pos)));
		}
		if (Character.isDigit(c) || c == '.') return number();
		if (Character.isLetter(c) || c == '_') {
			int start = pos;
			while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) pos++;
			String name = text.substring(start, pos);
			// A name must be followed by '(', so a bare identifier is a syntax error; the name and
			// argument count are checked by the FunctionOperation constructor.
			expect('(');
			Array<Operation> params = new Array<Operation>();
			if (!accept(')')) {
				do {
					params.add(expr());
				} while (accept(','));
				expect(')');
			}
			return new FunctionOperation(name, params.toArray(new Operation[params.size()]));
		}
		throw error("unexpected '" + c + "'");
	}

	private Operation number() {
		int start = pos;
		while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) pos++;
		if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
			int mark = pos++;
			if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) pos++;
			if (pos < text.length() && Character.isDigit(text.charAt(pos))) {
				while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
			} else {
				// An 'e' without digits after it is not an exponent: pos goes back to the 'e', so
				// "2e" reads as 2 and leaves "e" unread.
				pos = mark;
			}
		}
		String number = text.substring(start, pos);
		// The suffix is skipped after the substring is cut, so parseFloat never sees it.
		if (pos < text.length() && (text.charAt(pos) == 'f' || text.charAt(pos) == 'F')) pos++;
		try {
			return new ConstantOperation(Float.parseFloat(number));
		} catch (NumberFormatException e) {
			throw error("bad number '" + number + "'");
		}
	}
}
