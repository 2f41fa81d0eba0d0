/*
 * Turns characters, fed one at a time, into JSON-style tokens through a hand-written state
 * machine. A caller passes each character to processChar. It returns either a non-terminal Token,
 * meaning whitespace was skipped or a token is still being built, or a terminal one, whose value
 * is then read with tokenValue(). Identifiers and numbers end only when a following character
 * arrives; if that character is not consumed it is kept in pushBack, and the caller must replay it
 * with hasMoreTokens() and processNext() before feeding new input, or processChar throws. Besides
 * the usual JSON punctuation it accepts single-quoted strings, bare identifiers, ';' and '='.
 */
package com.welrator.json;

public class JSONTokenizer {

    /**
     * State of the token being built; it holds START, SYNTAX_ERROR or a non-terminal state,
     * because a finished token is returned without being stored here.
     */
    protected Token token = Token.START;
    /**
     * A StringBuilder while a quoted string or identifier is being read; once a terminal token is
     * returned, a String, Integer, Long, Double or one-character String.
     */
    protected Object tokenValue = null;
    /**
     * Character.MAX_VALUE marks the slot as empty; otherwise it holds the character that ended an
     * identifier or a number and still has to be processed.
     */
    protected char pushBack = Character.MAX_VALUE;

    /**
     * Sign of the mantissa while digits are read, then reused for the exponent sign once an 'e' or
     * 'E' is seen.
     */
    protected boolean negative = false;
    /**
     * Every mantissa digit with the decimal point dropped, so "12.34" accumulates 1234.
     */
    protected long longValue;
    protected int intValue;
    /**
     * Magnitude of the exponent written after 'e' or 'E'; its sign is kept in negative until the
     * number ends.
     */
    protected int expValue;

    /**
     * Serves both as the machine's internal states and as the results handed to the caller, so one
     * switch on the stored state drives all parsing.
     */
    public enum Token {
        START(false),
        STRUCT_BEGIN(true), STRUCT_END(true),
        ARRAY_BEGIN(true), ARRAY_END(true),
        COMMA(true), DOT_COMMA(true), DOT_DOT(true),
        EQUAL(true),
        QSTR_BEGIN(false), QSTR(true), QSTR_CHAR(false), QSTR_ESCAPE(false),
        QSTR_UTF1(false), QSTR_UTF2(false), QSTR_UTF3(false), QSTR_UTF4(false),
        SQSTR_BEGIN(false), SQSTR_CHAR(false), SQSTR_ESCAPE(false),
        SQSTR_UTF1(false), SQSTR_UTF2(false), SQSTR_UTF3(false), SQSTR_UTF4(false),

        ID_CHAR(false), ID(true),

        NUM_DIGIT(false), NUM_DEC(false), NUM_POW(false), NUM_EXP(false),
        INTEGER(true), LONG(true), DOUBLE(true),

        SYNTAX_ERROR(true);

        /**
         * True for a finished token whose value is ready in tokenValue(); false for START and the
         * partial states. A caller can test this on each returned Token.
         */
        public boolean terminal;

        Token(final boolean terminal) {
            this.terminal = terminal;
        }
    }

    /**
     * The only way to leave SYNTAX_ERROR. The numeric fields are left alone because each number's
     * first character sets them again.
     */
    public void reset() {
        token = Token.START;
        tokenValue = null;
        pushBack = Character.MAX_VALUE;
        negative = false;
    }

    /**
     * True while a pushed-back character waits to be replayed; during that time only processNext
     * may be called.
     */
    public final boolean hasMoreTokens() {
        return pushBack != Character.MAX_VALUE;
    }

    public Token processNext() {

        if (!hasMoreTokens())
            throw new Error("BUG! Cannot call processNext() if hasMoreTokens() return false!");

        // The slot is emptied before processChar is called, since processChar throws while the
        // slot is full.
        char nextChar = pushBack;
        pushBack = Character.MAX_VALUE;

        return processChar(nextChar);
    }

    public Token processChar(char nextChar) {

        // Input is refused while a pushed-back character waits, so characters are never handled
        // out of order.
        if (hasMoreTokens())
            throw new Error("BUG! PushBack character is not empty! Use hasMoreTokens() and processNext()!");

        Token next;

        switch (token) {

            // Terminal Tokens
            case STRUCT_BEGIN:
            case STRUCT_END:
            case ARRAY_BEGIN:
            case ARRAY_END:
            case COMMA:
            case DOT_COMMA:
            case DOT_DOT:
            case QSTR:
            case ID:
            case INTEGER:
            case LONG:
            case DOUBLE:
                // Reaching any of these would mean a finished token had been stored as the state,
                // which the cases below never do.
                throw new Error("BUG! Current Tokenizer state cannot be Terminal! State="
                                        + token.name() + " Next Character is '" + nextChar + "'");

            // Initial State
            case START:
                // Single-character tokens set tokenValue but leave token at START, so the next
                // character starts a fresh token. Quotes, signs, digits and letters switch to a
                // building state.
                switch (nextChar) {
                    case '{':
                        tokenValue = "{";
                        next = Token.STRUCT_BEGIN;
                        break;
                    case '}':
                        tokenValue = "}";
                        next = Token.STRUCT_END;
                        break;
                    case '[':
                        tokenValue = "[";
                        next = Token.ARRAY_BEGIN;
                        break;
                    case ']':
                        tokenValue = "]";
                        next = Token.ARRAY_END;
                        break;
                    case ',':
                        tokenValue = ",";
                        next = Token.COMMA;
                        break;
                    case ';':
                        tokenValue = ";";
                        next = Token.DOT_COMMA;
                        break;
                    case ':':
                        tokenValue = ":";
                        next = Token.DOT_DOT;
                        break;
                    case '"':
                        // A fresh builder collects the string's characters until the matching
                        // closing quote.
                        tokenValue = new StringBuilder();
                        next = Token.QSTR_BEGIN;
                        token = next;
                        break;
                    case '\'':
                        tokenValue = new StringBuilder();
                        next = Token.SQSTR_BEGIN;
                        token = next;
                        break;
                    case '=':
                        tokenValue = "=";
                        next = Token.EQUAL;
                        break;
                    case '+':
                        // A leading sign starts the number at zero, so "+7" and "-7" build the
                        // same digits and differ only in negative.
                        longValue = 0;
                        negative = false;
                        next = Token.NUM_DIGIT;
                        token = next;
                        break;
                    case '-':
                        longValue = 0;
                        negative = true;
                        next = Token.NUM_DIGIT;
                        token = next;
                        break;
                    case '\t':
                    case '\n':
                    case '\r':
                    case ' ':
                        // Whitespace between tokens returns START and leaves tokenValue as the
                        // previous token set it.
                        next = Token.START;
                        break;
                    default:
                        if (nextChar >= '0' && nextChar <= '9') {
                            // The first digit seeds longValue directly. For example "42" gives 4
                            // here and 42 after the next digit.
                            longValue = (nextChar - '0');
                            negative = false;
                            tokenValue = null;
                            next = Token.NUM_DIGIT;
                            token = next;
                            break;
                        }
                        if ((nextChar >= 'a' && nextChar <= 'z') ||
                                (nextChar >= 'A' && nextChar <= 'Z') ||
                                nextChar == '_') {
                            // Identifiers must start with a letter or '_'; digits are allowed only
                            // after the first character.
                            tokenValue = new StringBuilder();
                            ((StringBuilder) tokenValue).append(nextChar);
                            next = Token.ID_CHAR;
                            token = next;
                            break;
                        }

                        // The state becomes SYNTAX_ERROR and stays there until reset().
                        tokenValue = "Syntax Error";
                        next = Token.SYNTAX_ERROR;
                        token = next;
                        break;
                }
                break;

            // Quoted string: accept printable ASCII, except " and \
            case QSTR_BEGIN:
            case QSTR_CHAR:
                switch (nextChar) {
                    case '"':
                        // The closing quote is consumed here, so nothing is pushed back; the
                        // builder becomes the String value.
                        tokenValue = ((StringBuilder) tokenValue).toString();
                        token = Token.START;
                        next = Token.QSTR;
                        break;
                    case '\\':
                        next = Token.QSTR_ESCAPE;
                        token = next;
                        break;
                    default:
                        // Only codes 32 to 126 are taken as they are. Tab, newline, other control
                        // characters and any non-ASCII character give SYNTAX_ERROR.
                        if (nextChar >= 32 && nextChar < 127) {
                            ((StringBuilder) tokenValue).append(nextChar);
                            next = Token.QSTR_CHAR;
                        } else {
                            next = Token.SYNTAX_ERROR;
                        }
                        token = next;
                        break;
                }
                break;
            // Handles the character after a backslash in a double-quoted string; each accepted
            // escape returns to QSTR_CHAR.
            case QSTR_ESCAPE:
                switch (nextChar) {
                    case 't':
                        ((StringBuilder) tokenValue).append('\t');
                        next = Token.QSTR_CHAR;
                        token = next;
                        break;
                    case 'r':
                        ((StringBuilder) tokenValue).append('\r');
                        next = Token.QSTR_CHAR;
                        token = next;
                        break;
                    case 'n':
                        ((StringBuilder) tokenValue).append('\n');
                        next = Token.QSTR_CHAR;
                        token = next;
                        break;
                    case 'f':
                        ((StringBuilder) tokenValue).append('\f');
                        next = Token.QSTR_CHAR;
                        token = next;
                        break;
                    case 'b':
                        ((StringBuilder) tokenValue).append('\b');
                        next = Token.QSTR_CHAR;
                        token = next;
                        break;
                    case '"':
                    case '\'':
                    case '\\':
                    case '/':
                    // These characters are kept as themselves, so both \' and \" work in either
                    // kind of string.
                    case ' ':
                        ((StringBuilder) tokenValue).append(nextChar);
                        next = Token.QSTR_CHAR;
                        token = next;
                        break;
                    case 'u':
                        intValue = 0;
                        next = Token.QSTR_UTF1;
                        token = next;
                        break;
                    default:
                        next = Token.SYNTAX_ERROR;
                        token = next;
                        break;
                }
                break;
            case QSTR_UTF1:
                // The first hex digit replaces intValue; the later states shift it left by four
                // bits before adding theirs.
                if (nextChar >= '0' && nextChar <= '9') {
                    intValue = (nextChar - '0');
                    next = Token.QSTR_UTF2;
                    token = next;
                    break;
                }
                if (nextChar >= 'a' && nextChar <= 'f') {
                    intValue = 10 + (nextChar - 'a');
                    next = Token.QSTR_UTF2;
                    token = next;
                    break;
                }
                if (nextChar >= 'A' && nextChar <= 'F') {
                    intValue = 10 + (nextChar - 'A');
                    next = Token.QSTR_UTF2;
                    token = next;
                    break;
                }
                next = Token.SYNTAX_ERROR;
                token = next;
                break;
            case QSTR_UTF2:
                // The shift happens before the digit is checked. On bad input it has no effect,
                // because the state becomes SYNTAX_ERROR anyway.
                intValue <<= 4;
                if (nextChar >= '0' && nextChar <= '9') {
                    intValue += (nextChar - '0');
                    next = Token.QSTR_UTF3;
                    token = next;
                    break;
                }
                if (nextChar >= 'a' && nextChar <= 'f') {
                    intValue += 10 + (nextChar - 'a');
                    next = Token.QSTR_UTF3;
                    token = next;
                    break;
                }
                if (nextChar >= 'A' && nextChar <= 'F') {
                    intValue += 10 + (nextChar - 'A');
                    next = Token.QSTR_UTF3;
                    token = next;
                    break;
                }
                next = Token.SYNTAX_ERROR;
                token = next;
                break;
            case QSTR_UTF3:
                intValue <<= 4;
                if (nextChar >= '0' && nextChar <= '9') {
                    intValue += (nextChar - '0');
                    next = Token.QSTR_UTF4;
                    token = next;
                    break;
                }
                if (nextChar >= 'a' && nextChar <= 'f') {
                    intValue += 10 + (nextChar - 'a');
                    next = Token.QSTR_UTF4;
                    token = next;
                    break;
                }
                if (nextChar >= 'A' && nextChar <= 'F') {
                    intValue += 10 + (nextChar - 'A');
                    next = Token.QSTR_UTF4;
                    token = next;
                    break;
                }
                next = Token.SYNTAX_ERROR;
                token = next;
                break;
            case QSTR_UTF4:
                intValue <<= 4;
                if (nextChar >= '0' && nextChar <= '9') {
                    intValue += (nextChar - '0');
                    ((StringBuilder) tokenValue).append((char) intValue);
                    next = Token.QSTR_CHAR;
                    token = next;
                    break;
                }
                if (nextChar >= 'a' && nextChar <= 'f') {
                    intValue += 10 + (nextChar - 'a');
                    ((StringBuilder) tokenValue).append((char) intValue);
                    next = Token.QSTR_CHAR;
                    token = next;
                    break;
                }
                if (nextChar >= 'A' && nextChar <= 'F') {
                    intValue += 10 + (nextChar - 'A');
                    ((StringBuilder) tokenValue).append((char) intValue);
                    next = Token.QSTR_CHAR;
                    token = next;
                    break;
                }
                next = Token.SYNTAX_ERROR;
                token = next;
                break;

            // Quoted string: accept printable ASCII, except ' and \
            case SQSTR_BEGIN:
            case SQSTR_CHAR:
                // Mirrors the double-quoted states but closes on a single quote. It still returns
                // QSTR, so a caller cannot tell which quote was used.
                switch (nextChar) {
                    case '\'':
                        tokenValue = ((StringBuilder) tokenValue).toString();
                        token = Token.START;
                        next = Token.QSTR;
                        break;
                    case '\\':
                        next = Token.SQSTR_ESCAPE;
                        token = next;
                        break;
                    default:
                        if (nextChar >= 32 && nextChar < 127) {
                            ((StringBuilder) tokenValue).append(nextChar);
                            next = Token.SQSTR_CHAR;
                        } else {
                            next = Token.SYNTAX_ERROR;
                        }
                        token = next;
                        break;
                }
                break;
            case SQSTR_ESCAPE:
                switch (nextChar) {
                    case 't':
                        ((StringBuilder) tokenValue).append('\t');
                        next = Token.SQSTR_CHAR;
                        token = next;
                        break;
                    case 'r':
                        ((StringBuilder) tokenValue).append('\r');
                        next = Token.SQSTR_CHAR;
                        token = next;
                        break;
                    case 'n':
                        ((StringBuilder) tokenValue).append('\n');
                        next = Token.SQSTR_CHAR;
                        token = next;
                        break;
                    case 'f':
                        ((StringBuilder) tokenValue).append('\f');
                        next = Token.SQSTR_CHAR;
                        token = next;
                        break;
                    case 'b':
                        ((StringBuilder) tokenValue).append('\b');
                        next = Token.SQSTR_CHAR;
                        token = next;
                        break;
                    case '"':
                    case '\'':
                    case '\\':
                    case '/':
                    case ' ':
                        ((StringBuilder) tokenValue).append(nextChar);
                        next = Token.SQSTR_CHAR;
                        token = next;
                        break;
                    case 'u':
                        intValue = 0;
                        next = Token.SQSTR_UTF1;
                        token = next;
                        break;
                    default:
                        next = Token.SYNTAX_ERROR;
                        token = next;
                        break;
                }
                break;
            case SQSTR_UTF1:
                if (nextChar >= '0' && nextChar <= '9') {
                    intValue = (nextChar - '0');
                    next = Token.SQSTR_UTF2;
                    token = next;
                    break;
                }
                if (nextChar >= 'a' && nextChar <= 'f') {
                    intValue = 10 + (nextChar - 'a');
                    next = Token.SQSTR_UTF2;
                    token = next;
                    break;
                }
                if (nextChar >= 'A' && nextChar <= 'F') {
                    intValue = 10 + (nextChar - 'A');
                    next = Token.SQSTR_UTF2;
                    token = next;
                    break;
                }
                next = Token.SYNTAX_ERROR;
                token = next;
                break;
            case SQSTR_UTF2:
                intValue <<= 4;
                if (nextChar >= '0' && nextChar <= '9') {
                    intValue += (nextChar - '0');
                    next = Token.SQSTR_UTF3;
                    token = next;
                    break;
                }
                if (nextChar >= 'a' && nextChar <= 'f') {
                    intValue += 10 + (nextChar - 'a');
                    next = Token.SQSTR_UTF3;
                    token = next;
                    break;
                }
                if (nextChar >= 'A' && nextChar <= 'F') {
                    intValue += 10 + (nextChar - 'A');
                    next = Token.SQSTR_UTF3;
                    token = next;
                    break;
                }
                next = Token.SYNTAX_ERROR;
                token = next;
                break;
            case SQSTR_UTF3:
                intValue <<= 4;
                if (nextChar >= '0' && nextChar <= '9') {
                    intValue += (nextChar - '0');
                    next = Token.SQSTR_UTF4;
                    token = next;
                    break;
                }
                if (nextChar >= 'a' && nextChar <= 'f') {
                    intValue += 10 + (nextChar - 'a');
                    next = Token.SQSTR_UTF4;
                    token = next;
                    break;
                }
                if (nextChar >= 'A' && nextChar <= 'F') {
                    intValue += 10 + (nextChar - 'A');
                    next = Token.SQSTR_UTF4;
                    token = next;
                    break;
                }
                next = Token.SYNTAX_ERROR;
                token = next;
                break;
            case SQSTR_UTF4:
                intValue <<= 4;
                if (nextChar >= '0' && nextChar <= '9') {
                    intValue += (nextChar - '0');
                    ((StringBuilder) tokenValue).append((char) intValue);
                    next = Token.SQSTR_CHAR;
                    token = next;
                    break;
                }
                if (nextChar >= 'a' && nextChar <= 'f') {
                    intValue += 10 + (nextChar - 'a');
                    ((StringBuilder) tokenValue).append((char) intValue);
                    next = Token.SQSTR_CHAR;
                    token = next;
                    break;
                }
                if (nextChar >= 'A' && nextChar <= 'F') {
                    intValue += 10 + (nextChar - 'A');
                    ((StringBuilder) tokenValue).append((char) intValue);
                    next = Token.SQSTR_CHAR;
                    token = next;
                    break;
                }
                next = Token.SYNTAX_ERROR;
                token = next;
                break;

            // Identifier
            case ID_CHAR:
                // Letters, digits and '_' continue the identifier. Words such as true, null or
                // java all come back as ID, with no keyword check here.
                if ((nextChar >= 'a' && nextChar <= 'z') ||
                        (nextChar >= 'A' && nextChar <= 'Z') ||
                        (nextChar >= '0' && nextChar <= '9') ||
                        nextChar == '_') {
                    ((StringBuilder) tokenValue).append(nextChar);
                    next = Token.ID_CHAR;
                    token = next;
                    break;
                }
                // Any other character ends the identifier, even whitespace, and is pushed back.
                // For example "java}" returns ID "java", and the '}' must then go through
                // processNext.
                pushBack = nextChar;
                tokenValue = ((StringBuilder) tokenValue).toString();
                token = Token.START;
                next = Token.ID;
                break;

            // Number (deterministic automata)
            case NUM_DIGIT:
                // Reading integer digits. Whitespace or one of ",;:[]{}" ends the number; '.' or
                // 'e' continues it as a double.
                switch (nextChar) {
                    case '\t':
                    case '\n':
                    case '\r':
                    case ' ':
                        token = Token.START;
                        // The sign is applied only when the number ends. A number still being read
                        // when input stops produces no token until a terminating character
                        // arrives.
                        if (negative) longValue = -longValue;
                        // The result is the narrowest fitting type. For example "3000000000 "
                        // becomes LONG, while "-2147483648 " still fits and becomes INTEGER.
                        if (longValue < Integer.MIN_VALUE || longValue > Integer.MAX_VALUE) {
                            tokenValue = longValue;
                            next = Token.LONG;
                        } else {
                            tokenValue = (int) longValue;
                            next = Token.INTEGER;
                        }
                        break;
                    case ',':
                    case ';':
                    case ':':
                    case '[':
                    case ']':
                    case '{':
                    case '}':
                        // The delimiter starts the next token, so it is pushed back instead of
                        // consumed. For example "5]" returns INTEGER 5 and then, via processNext,
                        // ARRAY_END.
                        pushBack = nextChar;
                        token = Token.START;
                        if (negative) longValue = -longValue;
                        if (longValue < Integer.MIN_VALUE || longValue > Integer.MAX_VALUE) {
                            tokenValue = longValue;
                            next = Token.LONG;
                        } else {
                            tokenValue = (int) longValue;
                            next = Token.INTEGER;
                        }
                        break;
                    case 'e':
                    case 'E':
                        // No decimals: apply the mantissa sign and start the exponent
                        intValue = 0;
                        if (negative) longValue = -longValue;
                        negative = false;
                        expValue = 0;
                        next = Token.NUM_POW;
                        token = next;
                        break;
                    case '.':
                        // intValue now counts decimal places as a negative power of ten. The sign
                        // is still pending and is applied when the number ends or at 'e'.
                        intValue = 0;
                        next = Token.NUM_DEC;
                        token = next;
                        break;
                    default:
                        if (nextChar >= '0' && nextChar <= '9') {
                            // Plain long arithmetic with no range check.
                            longValue = 10 * longValue + (nextChar - '0');
                            next = Token.NUM_DIGIT;
                        } else {
                            // Any other character, such as a letter, '.' after the exponent or
                            // '=', ends in SYNTAX_ERROR.
                            next = Token.SYNTAX_ERROR;
                            token = next;
                        }
                        break;
                }
                break;
            case NUM_DEC:
                switch (nextChar) {
                    case '\t':
                    case '\n':
                    case '\r':
                    case ' ':
                        token = Token.START;
                        // The sign is applied before the text is built, so parseDouble receives
                        // it.
                        if (negative) longValue = -longValue;
                        // For example, "-12.34 " gives longValue 1234 and intValue -2, so -1234E-2,
                        // read as the nearest double, -12.34. A trailing '.' with no digits gives a
                        // DOUBLE with scale 0.
                        tokenValue = Double.parseDouble(longValue + "E" + intValue);
                        next = Token.DOUBLE;
                        break;
                    case ',':
                    case ';':
                    case ':':
                    case '[':
                    case ']':
                    case '{':
                    case '}':
                        pushBack = nextChar;
                        token = Token.START;
                        if (negative) longValue = -longValue;
                        tokenValue = Double.parseDouble(longValue + "E" + intValue);
                        next = Token.DOUBLE;
                        break;
                    case 'e':
                    case 'E':
                        // Unlike the integer path, intValue is kept here because it already holds
                        // the power of ten from the decimal digits.
                        if (negative) longValue = -longValue;
                        negative = false;
                        expValue = 0;
                        next = Token.NUM_POW;
                        token = next;
                        break;
                    default:
                        if (nextChar >= '0' && nextChar <= '9') {
                            longValue = 10 * longValue + (nextChar - '0');
                            // Each digit after the point lowers the power of ten by one, which
                            // undoes the factor of ten added to longValue.
                            intValue--;
                            next = Token.NUM_DEC;
                        } else {
                            next = Token.SYNTAX_ERROR;
                            token = next;
                        }
                        break;
                }
                break;
            case NUM_POW:
                // The exponent may start with a sign or a digit; a sign alone leaves expValue at
                // the zero set when this state was entered.
                switch (nextChar) {
                    case '-':
                        negative = true;
                        next = Token.NUM_EXP;
                        token = next;
                        break;
                    case '+':
                        negative = false;
                        next = Token.NUM_EXP;
                        token = next;
                        break;
                    default:
                        if (nextChar >= '0' && nextChar <= '9') {
                            // The first exponent digit replaces the zero set on entry; the
                            // following digits are added in NUM_EXP.
                            expValue = (nextChar - '0');
                            next = Token.NUM_EXP;
                        } else {
                            next = Token.SYNTAX_ERROR;
                        }
                        token = next;
                        break;
                }
                break;
            case NUM_EXP:
                switch (nextChar) {
                    case '\t':
                    case '\n':
                    case '\r':
                    case ' ':
                        token = Token.START;
                        if (negative) expValue = -expValue;
                        // The exponent is added to the decimal scale. For example "1.5e3 " has
                        // longValue 15 and intValue -1, giving -1 + 3 = 2 and parseDouble("15E2")
                        // = 1500.0.
                        intValue += expValue;
                        tokenValue = Double.parseDouble(longValue + "E" + intValue);
                        next = Token.DOUBLE;
                        break;
                    case ',':
                    case ';':
                    case ':':
                    case '[':
                    case ']':
                    case '{':
                    case '}':
                        pushBack = nextChar;
                        token = Token.START;
                        if (negative) expValue = -expValue;
                        intValue += expValue;
                        // For example "2e-3," reaches here with longValue 2, intValue 0 and
                        // expValue 3 negated to -3. It parses "2E-3" = 0.002 and pushes back the
                        // ','.
                        tokenValue = Double.parseDouble(longValue + "E" + intValue);
                        next = Token.DOUBLE;
                        break;
                    default:
                        if (nextChar >= '0' && nextChar <= '9') {
                            expValue = 10 * expValue + (nextChar - '0');
                            next = Token.NUM_EXP;
                        } else {
                            next = Token.SYNTAX_ERROR;
                            token = next;
                        }
                        break;
                }
                break;

            // Trap on error
            case SYNTAX_ERROR:
                // The error state absorbs every further character, so the caller keeps receiving
                // SYNTAX_ERROR until it calls reset().
                next = Token.SYNTAX_ERROR;
                break;

            // Unhandled State
            default:
                throw new Error("Unhandled Token=" + token.name());
        }

        // A terminal result means tokenValue() now holds that token's value; a non-terminal one
        // means more characters are needed.
        return next;
	}

    /**
     * Only meaningful right after a terminal Token has been returned; at other times it may hold a
     * builder or the previous token's value.
     */
    public Object tokenValue() {
        return tokenValue;
    }
}
