package xdcl.text

/** The languages [Lexer] reads; they differ only in doc comments and symbols. */
internal enum class Language {
    /** `.xdsl`: `///` comments are doc-comment tokens. */
    Schema,

    /** `.xdcl`: `:name` is a symbol token. */
    Config,
}

/** The kinds of [Token]. */
internal enum class TokenKind { Name, Str, Int, Float, Symbol, Punct, Doc, End }

/**
 * A token from [start] to just past it ([end]). [text] is the name, the punctuation, the number as
 * written, the unescaped string, the symbol less its colon, or the doc text less one leading space.
 */
internal data class Token(val kind: TokenKind, val text: String, val start: Int, val end: Int)

/** Carries a [ParseError] out of the lexer or a parser; each parse stops at its first error. */
internal class ParseFailure(val error: ParseError) : Exception(error.message)

/** Splits [source] into tokens of [language], ending with one [TokenKind.End] token. */
internal class Lexer(private val source: String, private val language: Language) {

    /** The offset of the next character to read. */
    private var pos = 0

    /** Every token of the source, doc comments included; throws [ParseFailure] on a bad one. */
    fun tokenize(): List<Token> {
        val tokens = ArrayList<Token>()
        while (true) {
            // Skipping comes before the end check, so trailing blanks and comments never yield a
            // token, and each doc token lands in source order before the token that follows it.
            skipBlanksAndComments(tokens)
            if (pos >= source.length) break
            tokens += token()
        }
        // The End token sits at source.length, so an error at end of input points just past the
        // last character; SourceMap.resolve accepts that offset.
        tokens += Token(TokenKind.End, "", source.length, source.length)
        return tokens
    }

    /** Skips blanks and `//` comments, adding a doc token for each `///` comment of a schema. */
    private fun skipBlanksAndComments(tokens: MutableList<Token>) {
        while (pos < source.length) {
            val c = source[pos]
            if (c.isWhitespace()) {
                pos++
            } else if (source.startsWith("//", pos)) {
                val start = pos
                // The loop stops before the line break, which the next pass skips as whitespace. A
                // `//` comment in a config never yields a token, and neither does `///`.
                while (pos < source.length && source[pos] != '\n' && source[pos] != '\r') pos++
                if (language == Language.Schema && source.startsWith("///", start)) {
                    // Dropping three characters keeps any further slash, so `////x` gives the text
                    // "/x". Only one space is removed, so `///   a` keeps "  a".
                    val text = source.substring(start + 3, pos).removePrefix(" ")
                    tokens += Token(TokenKind.Doc, text, start, pos)
                }
            } else {
                return
            }
        }
    }

    /** The token starting at [pos], which is no blank and no comment. */
    private fun token(): Token {
        val start = pos
        val c = source[pos]
        return when {
            c.isLetter() || c == '_' -> {
                // A `-` may follow the first character, so `java-library` and `x-1` are each one
                // name, never a subtraction.
                while (pos < source.length && (source[pos].isLetterOrDigit() || source[pos] in "_-")) pos++
                Token(TokenKind.Name, source.substring(start, pos), start, pos)
            }
            // A `-` starts a number only when a digit follows it. Names are tried first, so this
            // sees a `-` only at the start of a token.
            c.isDigit() || (c == '-' && source.getOrNull(pos + 1)?.isDigit() == true) -> number()
            c == '"' -> string()
            // Only configs have symbols, and only when a symbol character follows the colon.
            // Otherwise `:` is punctuation, as in a schema's `name: Type`. Dots may follow, as in
            // `:org.example.ApplyJava`.
            c == ':' && language == Language.Config && source.getOrNull(pos + 1)?.let(::isSymbolChar) == true -> {
                pos++
                while (pos < source.length && isSymbolChar(source[pos])) pos++
                Token(TokenKind.Symbol, source.substring(start + 1, pos), start, pos)
            }
            // This is tested before the single `.`, so `1..10` lexes as Int, `..`, Int rather than
            // as two dots.
            source.startsWith("..", pos) -> punct(2)
            c in "{}[]<>,:?|=." -> punct(1)
            else -> throw ParseFailure(ParseError(start, "unexpected character '$c'"))
        }
    }

    /** A punctuation token of [length] characters. */
    private fun punct(length: Int): Token {
        pos += length
        // pos has already moved past the token, so the token starts at pos - length.
        return Token(TokenKind.Punct, source.substring(pos - length, pos), pos - length, pos)
    }

    /** `-`? digits (`.` digits)?: a Float with the fraction, else an Int that must fit a Long. */
    private fun number(): Token {
        val start = pos
        // The check in token() guarantees that a digit follows this `-`.
        if (source[pos] == '-') pos++
        while (pos < source.length && source[pos].isDigit()) pos++
        // `1..10` is a range, so a `.` makes a fraction only when a digit follows it.
        val fraction = source.getOrNull(pos) == '.' && source.getOrNull(pos + 1)?.isDigit() == true
        if (fraction) {
            pos++
            while (pos < source.length && source[pos].isDigit()) pos++
        }
        val text = source.substring(start, pos)
        // The sign is part of the text, so "-9223372036854775808" fits and "9223372036854775808"
        // fails. A Float's text is never range-checked here.
        if (!fraction && text.toLongOrNull() == null) {
            throw ParseFailure(ParseError(start, "integer '$text' is out of range"))
        }
        return Token(if (fraction) TokenKind.Float else TokenKind.Int, text, start, pos)
    }

    /** A `"..."` string on one line, unescaped. */
    private fun string(): Token {
        // Errors in the string point at the opening quote. The token ends just past the closing
        // quote.
        val start = pos++
        val value = StringBuilder()
        while (true) {
            // A raw line break ends the string with an error; a newline can only be written as
            // `\n`.
            if (pos >= source.length || source[pos] == '\n' || source[pos] == '\r') {
                throw ParseFailure(ParseError(start, "unterminated string"))
            }
            val c = source[pos++]
            when (c) {
                '"' -> return Token(TokenKind.Str, value.toString(), start, pos)
                '\\' -> value.append(escape(pos - 1))
                else -> value.append(c)
            }
        }
    }

    /** The character that the escape at [at] (its backslash) stands for; [pos] is just past `\`. */
    private fun escape(at: Int): Char {
        // getOrNull covers a backslash that is the last character of the source. The null then
        // gives the message "invalid escape '\'".
        val c = source.getOrNull(pos++)
        return when (c) {
            '"' -> '"'
            '\\' -> '\\'
            'n' -> '\n'
            'r' -> '\r'
            't' -> '\t'
            'u' -> {
                // minOf keeps the substring within the source; a short or non-hex tail is reported
                // at the backslash.
                val hex = source.substring(pos, minOf(pos + 4, source.length))
                if (hex.length < 4 || hex.any { Character.digit(it, 16) < 0 }) {
                    throw ParseFailure(ParseError(at, "invalid unicode escape; expected \\u and four hex digits"))
                }
                pos += 4
                hex.toInt(16).toChar()
            }
            else -> throw ParseFailure(ParseError(at, "invalid escape '\\${c ?: ""}'"))
        }
    }

    /** A character that may follow the colon of a symbol. */
    private fun isSymbolChar(c: Char): Boolean =
        c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c in "_$.-"
}

/**
 * A cursor over the tokens of [source] for a recursive-descent parser. Doc tokens are invisible to
 * [peek] and [next]: only [docs] reads them, so a doc comment where none belongs is a plain comment.
 */
internal class TokenCursor(private val source: String, language: Language) {

    /** The tokens, ending with [TokenKind.End]. */
    private val tokens = Lexer(source, language).tokenize()

    /** The index of the next token, doc tokens included. */
    private var pos = 0

    /** The doc tokens at the cursor, consumed. */
    fun docs(): List<Token> {
        val docs = ArrayList<Token>()
        // The list always ends with End, which is not Doc, so this loop and indexOfNext stop
        // there.
        while (tokens[pos].kind == TokenKind.Doc) docs += tokens[pos++]
        return docs
    }

    /** The next token that is no doc comment, not consumed. */
    fun peek(): Token = tokens[indexOfNext()]

    /** The next token that is no doc comment, consumed; [TokenKind.End] stays in place. */
    fun next(): Token {
        val i = indexOfNext()
        // Because End is never consumed, repeated calls at the end keep returning End and never
        // index past the list.
        if (tokens[i].kind != TokenKind.End) pos = i + 1
        return tokens[i]
    }

    /** Whether the next token is the punctuation [p]. */
    fun isPunct(p: String): Boolean = peek().let { it.kind == TokenKind.Punct && it.text == p }

    /** Whether the next token is the name [name]. */
    fun isName(name: String): Boolean = peek().let { it.kind == TokenKind.Name && it.text == name }

    /** Consumes the punctuation [p] if it comes next. */
    fun accept(p: String): Boolean = isPunct(p).also { if (it) next() }

    /** Consumes the punctuation [p], or fails at the token found instead. */
    fun expect(p: String): Token = if (isPunct(p)) next() else fail(peek(), "expected '$p'")

    /** Consumes a name, or fails at the token found instead; [what] says what the name is. */
    fun expectName(what: String): Token =
        if (peek().kind == TokenKind.Name) next() else fail(peek(), "expected $what")

    /** Throws a [ParseFailure] at [token]: [expected], then what was found. */
    fun fail(token: Token, expected: String): Nothing {
        // The token is quoted from the source, so a string shows as written, escapes and quotes
        // included.
        val found = if (token.kind == TokenKind.End) "end of input" else "'${source.substring(token.start, token.end)}'"
        throw ParseFailure(ParseError(token.start, "$expected, found $found"))
    }

    /** The index of the first token at or after the cursor that is no doc comment. */
    private fun indexOfNext(): Int {
        var i = pos
        while (tokens[i].kind == TokenKind.Doc) i++
        return i
    }
}
