/*
 * Parses a stream of JSON-like documents fed one character at a time. parseChar hands each
 * character to a JSONTokenizer and drives the processToken state machine with every terminal token
 * it yields; maps are built as HashMaps and arrays as LinkedLists. Entering a nested container
 * pushes a Frame holding the parent's state, value and key, and closing one pops it and stores the
 * child in the parent. A finished root becomes a done Frame at the bottom of the same stack, so
 * completed documents queue below the open frames and hasData and nextData return them oldest
 * first.
 */
package com.welrator.json;

import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedList;

public class JSONParser {

    public JSONParser() {
        
    }
    
    /**
     * The parent frames of an unfinished document are dropped; values already queued stay
     * available to nextData.
     */
    public void reset() {
        // Done frames lie below the frames of the document in progress, so popping from the top
        // until one appears removes only the unfinished nesting; the half-built value is left in
        // its field and is replaced by the next '{' or '[' read in BEGIN.
        while (!stack.isEmpty() && stack.getLast().state != State.ARRAY_DONE
                && stack.getLast().state != State.MAP_DONE)
            stack.removeLast();
        tokenizer.reset();
        state = State.BEGIN;
        offset = 0;
    }

    /**
     * Returns true when any token produced by this character completed a root document, which then
     * waits for nextData. offset counts characters since construction or the last reset and is the
     * error offset of every ParseException.
     */
    public boolean parseChar(char ch) throws ParseException {
        offset++;

        JSONTokenizer.Token token = tokenizer.processChar(ch);
        // Only the tokenizer is reset here; state, value and the stack keep what they held, so
        // starting over needs a call to reset().
        if (token == JSONTokenizer.Token.SYNTAX_ERROR) {
            tokenizer.reset();
            throw new ParseException("JSON Syntax Error", offset);
        }

        boolean result = false;

        if (token.terminal) {
            result = processToken(token, tokenizer.tokenValue());
        }

        // The tokenizer may still hold tokens after this character; all are drained now, and the
        // result is true if any one of them finished a document.
        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.processNext();
            if (token == JSONTokenizer.Token.SYNTAX_ERROR) {
                tokenizer.reset();
                throw new ParseException("JSON Syntax Error", offset);
            }

            if (token.terminal) {
                if (processToken(token, tokenizer.tokenValue()))
                    result = true;
            }
        }

        return result;
    }

    // true - some json data is ready (one or more), false otherwise
    @SuppressWarnings("unchecked")
    private boolean processToken(JSONTokenizer.Token token, Object tokenValue) throws ParseException {
        boolean result = false;

        switch (state) {
        // A document root must be a map or an array; a scalar here is rejected.
        case BEGIN:
            switch (token) {
            case STRUCT_BEGIN:
                state = State.MAP_BEGIN;
                value = new HashMap<>();
                break;
            case ARRAY_BEGIN:
                state = State.ARRAY_BEGIN;
                value = new LinkedList<>();
                break;
            default:
                throw new ParseException("JSON Error: missing '[' or '{'. Found " + token.name(), offset);
            }
            break; // BEGIN
        case ARRAY_BEGIN:
            // "[]" closes at once. Any other token falls through and is handled as the first
            // element, in the ARRAY_VALUE state that a nested value's frame must save.
            if (token == JSONTokenizer.Token.ARRAY_END) {
                state = State.ARRAY_DONE;
                result = popFrame(); // next json data is ready
                break;
            }
            state = State.ARRAY_VALUE;

        // fall through

        case ARRAY_VALUE:
            switch (token) {
            // pushFrame saves state ARRAY_VALUE, which tells popFrame later that the finished
            // child goes into this list.
            case STRUCT_BEGIN:
                pushFrame();
                state = State.MAP_BEGIN;
                value = new HashMap<>();
                return false; // the most internal json value can't be ready
            case ARRAY_BEGIN:
                pushFrame();
                state = State.ARRAY_BEGIN;
                value = new LinkedList<>();
                return false; // the most internal json value can't be ready
            case ID:
                if ("null".equals(tokenValue))
                    tokenValue = null;
                else if ("true".equals(tokenValue))
                    tokenValue = Boolean.TRUE;
                else if ("false".equals(tokenValue))
                    tokenValue = Boolean.FALSE;
                break;
            case QSTR:
            case INTEGER:
            case LONG:
            case DOUBLE:
                break;
            default:
                throw new ParseException("JSON Error: Array Value or ']'. Found " + token.name(), offset);
            }
            
            ((LinkedList<Object>)value).addLast(tokenValue);
            state = State.ARRAY_SEPARATOR;
            break;
        case ARRAY_SEPARATOR:
            switch (token) {
            case COMMA:
            case DOT_COMMA:
                state = State.ARRAY_VALUE;
                break;
            case ARRAY_END:
                state = State.ARRAY_DONE;
                result = popFrame(); // next json data is ready
                break;
            default:
                throw new ParseException("JSON Error: Array Separator or ']'. Found " + token.name(), offset);
            }
            break;
        case MAP_BEGIN:
            // An empty "{}" closes at once; any other token falls through and must be the first
            // key.
            if (token == JSONTokenizer.Token.STRUCT_END) {
                state = State.MAP_DONE;
                result = popFrame(); // next json data is ready
                break;
            }

        // fall through

        case MAP_KEY:
            switch (token) {
            case ID:
            case QSTR:
                // The key waits in this field until MAP_VALUE. A nested container saves it in its
                // Frame, because the inner map's keys overwrite the field before the parent's
                // entry is stored.
                key = tokenValue; // key is ready
                state = State.MAP_KEY_SEPARATOR;
                break;
            default:
                throw new ParseException("JSON Error: Map Key. Found " + token.name(), offset);
            }
            break;
        case MAP_KEY_SEPARATOR:
            switch (token) {
            case DOT_DOT:
            case EQUAL:
                state = State.MAP_VALUE;
                break;
            default:
                throw new ParseException("JSON Error: Map Key Separator. Found " + token.name(), offset);
            }
            break;
        // Values go in with HashMap.put, so a repeated key replaces the earlier value and key
        // order is not kept.
        case MAP_VALUE:
            switch (token) {
            case STRUCT_BEGIN:
                pushFrame();
                state = State.MAP_BEGIN;
                value = new HashMap<>();
                return false; // the most internal json value can't be ready
            case ARRAY_BEGIN:
                pushFrame();
                state = State.ARRAY_BEGIN;
                value = new LinkedList<>();
                return false; // the most internal json value can't be ready
            case ID:
                if ("null".equals(tokenValue))
                    tokenValue = null;
                else if ("true".equals(tokenValue))
                    tokenValue = Boolean.TRUE;
                else if ("false".equals(tokenValue))
                    tokenValue = Boolean.FALSE;
                break;
            case QSTR:
            case INTEGER:
            case LONG:
            case DOUBLE:
                break;
            default:
                throw new ParseException("JSON Error: Needed Map Value. Found " + token.name(), offset);
            }
            
            ((HashMap<Object, Object>)value).put(key, tokenValue);
            state = State.MAP_SEPARATOR;
            break;
        case MAP_SEPARATOR:
            switch (token) {
            case COMMA:
            case DOT_COMMA:
                state = State.MAP_KEY;
                break;
            case STRUCT_END:
                state = State.MAP_DONE;
                result = popFrame(); // next json data is ready
                break;
            default:
                throw new ParseException("JSON Error: Needed Map Separator or '}'. Found " + token.name(), offset);
            }
            break;
        case ARRAY_DONE:
        case MAP_DONE:
            // popFrame always moves state on to BEGIN or a separator, so the done states only ever
            // appear inside Frames.
            throw new Error("BUG! Imposible! state=" + state.name());
        default:
            throw new Error("BUG! Unhandled state=" + state.name());
        }

        return result;
    }

    // parser state
    protected enum State {
        BEGIN, ARRAY_BEGIN, ARRAY_VALUE, ARRAY_SEPARATOR, ARRAY_DONE, MAP_BEGIN, MAP_KEY, MAP_KEY_SEPARATOR, 
            MAP_VALUE, MAP_SEPARATOR, MAP_DONE
    }

    /**
     * Saved parent context of a nested container, or, with state ARRAY_DONE or MAP_DONE, a
     * finished root document waiting for nextData.
     */
    protected class Frame {
        State state;
        Object value;
        Object key;

        Frame(State state, Object value) {
            this.state = state;
            this.value = value;
            key = null;
        }

        Frame(State state, Object value, Object key) {
            this.state = state;
            this.value = value;
            this.key = key;
        }
    }
    
    /**
     * Called only while in ARRAY_VALUE or MAP_VALUE, so the saved state tells popFrame where the
     * child belongs.
     */
    private void pushFrame() {
        stack.addLast(new Frame(state, value, key));
    }

    @SuppressWarnings("unchecked")
    private boolean popFrame() throws ParseException {
        boolean result = true;

        if ((state != State.ARRAY_DONE) && (state != State.MAP_DONE))
            throw new Error("BUG! Imposible!");

        if (stack.isEmpty()) {
            /*
             * Root object
             */
            stack.add(new Frame(state, value));
            state = State.BEGIN;
        }
        else {
            Frame top = stack.getLast();
            switch (top.state) {
            case ARRAY_VALUE:
                ((LinkedList<Object>)top.value).add(value);
                state = State.ARRAY_SEPARATOR;
                value = top.value;
                stack.removeLast();
                result = false;
                break;
            case MAP_VALUE:
                ((HashMap<Object, Object>)top.value).put(top.key, value);
                state = State.MAP_SEPARATOR;
                value = top.value;
                stack.removeLast();
                result = false;
                break;
            // The top is an earlier finished document, so the container just closed is a root and
            // is queued after it.
            case ARRAY_DONE:
            case MAP_DONE:
                stack.add(new Frame(state, value));
                state = State.BEGIN;
                break;
            default:
                throw new Error("BUG! Unhandled state in popFrame! top-state=" + top.state.name());
            }
        }

        return result;
    }

    // Fields
    protected int offset = 0;
    protected State state = State.BEGIN;
    protected Object key = null;
    protected Object value = null;
    /**
     * Done root frames sit at the bottom, oldest first, with the open nesting frames above them.
     */
    protected LinkedList<Frame> stack = new LinkedList<>();
    protected JSONTokenizer tokenizer = new JSONTokenizer();
    
    /**
     * Only the bottom frame needs checking, since a done frame is always there whenever any
     * document is complete.
     */
    public boolean hasData() {
        boolean result = false;
        if (!stack.isEmpty()) {
            Frame bottom = stack.getFirst();
            if ((bottom.state == State.ARRAY_DONE) || (bottom.state == State.MAP_DONE))
                result = true;
        }
        return result;
    }
    
    /**
     * Documents come out in the order they finished, each a HashMap or LinkedList; since a root is
     * never null, a null result means nothing is queued.
     */
    public Object nextData() {
        Object data = null;
        if (!stack.isEmpty()) {
            Frame bottom = stack.getFirst();
            if ((bottom.state == State.ARRAY_DONE) || (bottom.state == State.MAP_DONE)) {
                stack.removeFirst();
                data = bottom.value;
            }
        }
        return data;
    }
}
