/*
 * Splits HTML from a string or a Reader into tokens, one per call to next, which returns TEXT,
 * START_TAG, END_TAG or END_TOKEN. A tag's name becomes the token text, and the rest of the tag up
 * to its closing bracket is kept raw. nextAttribute then parses that raw text one name and value
 * pair at a time. Character entities are decoded in text and attribute values. A tag closed with
 * /> is returned as a start tag, followed by a matching end tag on the next call.
 */
import java.io.IOException;
import java.io.Reader;

public class HtmlTokenizer {
    public static final int TEXT = 0;
    public static final int START_TAG = 1;
    public static final int END_TAG = 2;
    public static final int END_TOKEN = -1;

    /**
     * setSource and setReader each set one of source and reader and clear the other; position
     * indexes source only.
     */
    protected String source = null;
    protected Reader reader = null;
    protected int position = 0;
    protected int tokenType;
    protected StringBuffer token = new StringBuffer();

    /**
     * Name of a self-closing tag whose end tag the next call to next still has to return.
     */
    protected String pendingTag;
    protected StringBuffer attrRaw = new StringBuffer();
    protected StringBuffer attrName = new StringBuffer();
    protected StringBuffer attrValue = new StringBuffer();
    /**
     * Read position within attrRaw for nextAttribute.
     */
    protected int attrPos;

    /**
     * One character of pushback, -1 when empty; current is the last character readChar returned.
     */
    protected int pushback;
    protected int current;

    /**
     * Clears the per-token state, so the text and attributes of the previous token are gone once
     * next runs.
     */
    protected void reset() {
        token.delete(0, token.length());
        attrName.delete(0, attrName.length());
        attrValue.delete(0, attrValue.length());
        attrRaw.delete(0, attrRaw.length());
        attrPos = 0;
    }

    /**
     * Restarts on s from its first character, dropping any pushback and any pending end tag.
     */
    public void setSource(String s) {
        source = s;
        reader = null;
        position = 0;
        reset();
        pushback = -1;
        current = -1;
        pendingTag = null;
    }

    public void setReader(Reader r) {
        source = null;
        reader = r;
        position = 0;
        reset();
        pushback = -1;
        current = -1;
        pendingTag = null;
    }

    /**
     * Returns the pushed-back character if there is one, otherwise the next character from
     * whichever input is set, and -1 at end of input or on a read error.
     */
    protected int readChar() {
        if (pushback < 0) {
            if (source != null) {
                if (position < source.length()) {
                    current = source.charAt(position++);
                } else {
                    current = -1;
                }
            } else if (reader != null) {
                try {
                    current = reader.read();
                } catch (IOException e) {
                    current = -1;
                }
            }
        } else {
            current = pushback;
            pushback = -1;
        }

        return current;
    }

    /**
     * Pushes back the last character read; only one level is held.
     */
    protected void unread() {
        pushback = current;
    }

    public int next() {
        reset();

        // a self-closing tag is reported again as an end tag
        if (pendingTag != null) {
            tokenType = END_TAG;
            token.append(pendingTag);
            pendingTag = null;
            return tokenType;
        }

        int c = readChar();

        // A value of 0 also counts as the end, so a NUL character stops tokenizing just like end
        // of input.
        if (c <= 0) {
            tokenType = END_TOKEN;
            return tokenType;
        }

        if (c == '<') {
            c = readChar();
            if (c == '/') {
                tokenType = END_TAG;
                c = readChar();
            } else {
                tokenType = START_TAG;
            }
            // Reads the tag name up to whitespace or >; a slash not followed by > stays part of
            // the name. For <br/>, the name is br and its end tag is queued.
            while (c > 0 && c != ' ' && c != '\t' && c != '\r' && c != '\n'
                    && c != '>') {
                if (c == '/') {
                    c = readChar();
                    if (c == '>') {
                        pendingTag = token.toString();
                        break;
                    }
                    unread();
                    c = '/';
                }
                token.append((char) c);
                c = readChar();
            }
            // Collects the rest of the tag into attrRaw, including the whitespace that ended the
            // name, up to a > outside quotes; that > is consumed but not stored. A quote of the
            // other kind inside a quoted value is plain text, so title="it's" stays one value.
            if (c > 0) {
                int quote = 0;
                int qchar = 0;
                while (c > 0 && (c != '>' || quote != 0)) {
                    if (c == '"' && (qchar == 0 || qchar == '"')) {
                        quote = 1 - quote;
                        qchar = quote != 0 ? c : 0;
                    } else if (c == '\'' && (qchar == 0 || qchar == '\'')) {
                        quote = 1 - quote;
                        qchar = quote != 0 ? c : 0;
                    } else if (quote == 0 && c == '/') {
                        c = readChar();
                        if (c == '>') {
                            pendingTag = token.toString();
                            break;
                        }
                        unread();
                        c = '/';
                    }
                    attrRaw.append((char) c);
                    c = readChar();
                }
            }
        } else {
            // Text runs up to the next < or end of input; the < is pushed back so the next call
            // starts a tag with it.
            tokenType = TEXT;
            StringBuffer buf = new StringBuffer();
            do {
                buf.append((char) c);
                c = readChar();
            } while (c > 0 && c != '<');
            token.append(decodeEntities(buf.toString()));
            if (c == '<') {
                unread();
            }
        }

        return tokenType;
    }

    /**
     * Recognises decimal and hexadecimal numeric references and six names; for example, #65 and
     * #x41 both give A. An unknown name or a malformed number becomes a space.
     */
    private final static char decodeEntity(String entity) {
        char c = ' ';

        if (entity.length() > 1 && entity.charAt(0) == '#') {
            String num = entity.substring(1);
            try {
                if (num.charAt(0) == 'x' || num.charAt(0) == 'X') {
                    c = (char) Integer.parseInt(num.substring(1), 16);
                } else {
                    c = (char) Integer.parseInt(num);
                }
            } catch (NumberFormatException e) {
            }
        } else if (entity.equals("nbsp")) {
            c = (char) 160;
        } else if (entity.equals("lt")) {
            c = '<';
        } else if (entity.equals("gt")) {
            c = '>';
        } else if (entity.equals("copy")) {
            c = (char) 169;
        } else if (entity.equals("quot")) {
            c = '"';
        } else if (entity.equals("amp")) {
            c = '&';
        }

        return c;
    }

    /**
     * Replaces each &name; or &#number; reference through decodeEntity. A reference not ended by a
     * semicolon is copied literally: a &amp; b gives a & b, AT&T stays AT&T, and &; stays as it
     * is. Null input gives an empty string.
     */
    public final static String decodeEntities(String string) {
        if (string == null) {
            return "";
        }

        StringBuffer result = new StringBuffer();
        int l = string.length();

        for (int i = 0; i < l; ++i) {
            char c = string.charAt(i);
            if (c == '&') {
                int j = i + 1;
                StringBuffer buf = new StringBuffer();
                if (j < l) {
                    c = string.charAt(j);
                    while (j < l && (c == '#' || Character.isDigit(c)
                            || Character.isLowerCase(c) || Character.isUpperCase(c))) {
                        buf.append(c);
                        ++j;
                        if (j < l) {
                            c = string.charAt(j);
                        }
                    }
                    if (c == ';') {
                        if (buf.length() > 0) {
                            result.append(decodeEntity(buf.toString()));
                        } else {
                            result.append("&;");
                        }
                    } else {
                        result.append('&');
                        result.append(buf.toString());
                        if (j < l) {
                            result.append(c);
                        }
                    }
                } else {
                    result.append('&');
                }
                // Continues after the character at j, which has already been consumed or copied
                // above.
                i = j;
            } else {
                result.append(c);
            }
        }

        return result.toString();
    }

    /**
     * Escapes less-than, greater-than, ampersand and double quote; apostrophes are left as they
     * are.
     */
    public final static String escape(String string) {
        if (string == null) {
            return "";
        }

        StringBuffer result = new StringBuffer();
        int l = string.length();

        for (int i = 0; i < l; ++i) {
            char c = string.charAt(i);
            if (c == '<') {
                result.append("&lt;");
            } else if (c == '>') {
                result.append("&gt;");
            } else if (c == '&') {
                result.append("&amp;");
            } else if (c == '\"') {
                result.append("&quot;");
            } else {
                result.append(c);
            }
        }

        return result.toString();
    }

    public int getTokenType() {
        return tokenType;
    }

    public String getText() {
        return token.toString();
    }

    /**
     * Parses the next name=value pair from the current tag's raw text and returns false once none
     * remain. Names without an = are skipped, so for <input disabled name="x"> the first call
     * yields name and x. Quoted values may contain spaces and lose their quotes; unquoted values
     * end at the first space.
     */
    public boolean nextAttribute() {
        boolean result = false;
        if (attrRaw.length() > 0) {
            while (!result && attrPos < attrRaw.length()) {
                attrName.delete(0, attrName.length());
                attrValue.delete(0, attrValue.length());

                skipAttrWhitespace();

                int c = readAttrChar();
                while (c > 0 && c != ' ' && c != '\t' && c != '\r' && c != '\n'
                        && c != '=') {
                    attrName.append((char) c);
                    c = readAttrChar();
                }

                if (c <= 0)
                    break;

                if (c != '=') {
                    skipAttrWhitespace();
                    c = readAttrChar();
                }
                
                if (c <= 0)
                    break;

                // No = after the name: push back the character that starts the next attribute and
                // try again from there.
                if (c != '=') {
                    unreadAttrChar();
                    continue;
                }

                skipAttrWhitespace();
                if (c <= 0)
                    break;

                c = readAttrChar();

                // An unquoted value ends at a space.
                int quote = c;
                if (quote != '\'' && quote != '"') {
                    quote = ' ';
                }

                // The opening quote goes into buf and is stripped below; the closing quote ends
                // the loop without being appended.
                StringBuffer buf = new StringBuffer();
                do {
                    buf.append((char) c);
                    c = readAttrChar();
                } while (c > 0 && c != quote);

                attrValue.append(decodeEntities(buf.toString()));

                if (attrValue.charAt(0) == quote)
                    attrValue.deleteCharAt(0);

                int l = attrValue.length();
                if (l > 0 && attrValue.charAt(l - 1) == quote)
                    attrValue.deleteCharAt(l - 1);

                result = true;
            }
        }
        return result;
    }

    /**
     * -1 marks the end of attrRaw.
     */
    private int readAttrChar() {
        int c;
        if (attrPos >= attrRaw.length()) {
            c = -1;
        } else {
            c = attrRaw.charAt(attrPos++);
        }
        return c;
    }

    private void unreadAttrChar() {
        --attrPos;
        if (attrPos < 0) {
            attrPos = 0;
        }
    }

    private void skipAttrWhitespace() {
        int c;
        do {
            c = readAttrChar();
        } while (c > 0 && (c == ' ' || c == '\t' || c == '\r' || c == '\n'));
        if (c > 0) {
            unreadAttrChar();
        }
    }

    public String getAttrName() {
        return attrName.toString();
    }

    public String getAttrValue() {
        return attrValue.toString();
    }
}
