package xdcl.gradleplugin.internal

/**
 * Makes `schema` documentation markdown safe to embed in generated doc comments.
 *
 * Within paragraph prose:
 *
 * 1. `{@` would open a Javadoc inline tag (`{@link}`, `{@code}`, ...), so its `@`
 *    is replaced by the HTML entity `&#64;`.
 * 2. A line-leading `@` would start a block tag, so it is replaced by `&#64;` too.
 * 3. A `[` that is not already backslash-escaped is escaped to `\[`, so bracketed
 *    prose is not taken as a reference link.
 *
 * A real inline link (`[label](target)` / `![alt](src)`), an inline `` `code` ``
 * span, and a fenced code block are copied verbatim.
 */
object DocMarkdownEscaper {
    private const val AT = "&#64;"

    /** Escape [text]; returns [text] unchanged when it is empty. */
    fun escape(text: String): String {
        if (text.isEmpty()) return text
        val out = ArrayList<String>()
        val paragraph = ArrayList<String>()
        var fence: Fence? = null
        for (line in text.split('\n')) {
            // Until the fence closes, every line, blank lines included, is copied without escaping
            // and joins no paragraph.
            fence?.let {
                out.add(line) // verbatim inside a fenced code block
                if (closesFence(line, it)) fence = null
                continue
            }
            // A fence opener flushes the pending paragraph and stays verbatim.
            val opened = fenceOpener(line)
            if (opened != null) {
                flushParagraph(paragraph, out)
                out.add(line)
                fence = opened
                continue
            }
            if (line.isBlank()) {
                flushParagraph(paragraph, out)
                out.add(line)
            } else {
                paragraph.add(line)
            }
        }
        // Text that ends inside an open fence has nothing pending, because fenced lines go
        // straight to out.
        flushParagraph(paragraph, out)
        return out.joinToString("\n")
    }

    /**
     * Protect one run of paragraph prose: pass `` `span` ``s, leading whitespace of
     * each line, and real `[t](u)` links through verbatim, and escape the rest
     * via [appendProse].
     */
    private fun escapeParagraph(text: String): String {
        val out = StringBuilder(text.length + 8)
        var i = 0
        // True while only leading whitespace has been seen on the current line.
        var lineStart = true
        // Consecutive `\` immediately before the current position — parity decides
        // whether a `[` is already escaped.
        var backslashes = 0
        while (i < text.length) {
            val c = text[i]
            // End of a real link (`[..](..)` / `![..](..)`) starting here, or -1.
            val linkEnd = inlineLinkEnd(text, i, backslashes)
            if (c == '`') {
                val n = runLength(text, i, '`')
                val close = closingRun(text, i + n, n)
                // An unmatched backtick run is emitted as literal text of length n, and scanning
                // resumes right after it instead of searching again from inside the run.
                val end = if (close >= 0) close + n else i + n // span (close is its end) or a lone run
                out.append(text, i, end) // a code span is verbatim
                i = end
                lineStart = false; backslashes = 0
            } else if (c == '\n') {
                out.append(c); lineStart = true; backslashes = 0; i++
            } else if (linkEnd > 0) {
                // Copy the real link verbatim — its `[ ( ) ]` are link syntax.
                out.append(text, i, linkEnd); i = linkEnd
                lineStart = false; backslashes = 0
            } else if (lineStart && c.isWhitespace()) {
                // Leading whitespace is emitted verbatim; the line start persists.
                out.append(c); i++
            } else {
                i += appendProse(out, text, i, lineStart, backslashes)
                // Backslash parity counts only runs of consecutive `\`; for example `\\[` has two,
                // so that `[` is still unescaped and becomes `\[`.
                backslashes = if (c == '\\') backslashes + 1 else 0
                lineStart = false
            }
        }
        return out.toString()
    }

    /**
     * Escape the prose character(s) at [text][i] into [out] and return how many input
     * chars were consumed: `{@` becomes `{&#64;`, a line-leading `@` becomes `&#64;`,
     * and an unescaped `[` becomes `\[`.
     */
    private fun appendProse(out: StringBuilder, text: String, i: Int, lineStart: Boolean, backslashes: Int): Int {
        // `{@` is consumed as a pair, so the `@` can never also be checked as a line-leading `@`.
        if (text[i] == '{' && i + 1 < text.length && text[i + 1] == '@') {
            out.append('{').append(AT)
            return 2
        }
        // Because leading whitespace keeps lineStart true, an indented `@param` is also rewritten
        // to `&#64;param`.
        if (lineStart && text[i] == '@') {
            out.append(AT) // line-leading @ never starts a doc tag
        } else if (text[i] == '[' && backslashes % 2 == 0) {
            out.append("\\[") // escape bracketed prose
        } else {
            out.append(text[i]) // `]`, a `\`-escaped `[`, and everything else verbatim
        }
        return 1
    }

    /**
     * End index of a real inline link starting at [text][i] (`[` with optional `!`), or
     * `-1` if none. A link is a bracketed label `[...]` immediately followed by a
     * parenthesized destination `(...)`. A label alone (`[foo]`) is not a link.
     *
     * The label is balanced over nested `[...]` and code spans. A `[` escaped as `\[`
     * (odd backslash parity) is not a link open.
     */
    private fun inlineLinkEnd(text: String, i: Int, backslashes: Int): Int {
        var start = i
        if (text[start] == '!') start++
        if (start >= text.length || text[start] != '[') return -1
        // Only a bare `[` checks backslash parity; for `![` the `!` already sits between any
        // backslashes and the bracket.
        if (start == i && backslashes % 2 != 0) return -1
        val labelClose = labelClose(text, start)
        // A label not followed at once by `(` is not a link, so `[foo]` and `[a] (b)` fall through
        // and their `[` is escaped as prose.
        if (labelClose < 0 || labelClose + 1 >= text.length || text[labelClose + 1] != '(') return -1
        return destinationEnd(text, labelClose + 1)
    }

    private fun labelClose(text: String, start: Int): Int {
        var depth = 1
        var j = start + 1
        while (j < text.length) {
            when (text[j]) {
                '\\' -> j += 2
                '`' -> {
                    val n = runLength(text, j, '`')
                    val close = closingRun(text, j + n, n)
                    j = if (close >= 0) close + n else j + n
                }
                '[' -> { depth++; j++ }
                ']' -> {
                    depth--
                    if (depth == 0) return j
                    j++
                }
                else -> j++
            }
        }
        return -1
    }

    /**
     * End index (just past the closing `)`) of the link destination whose `(` is at
     * [open], or `-1`. An optional `<...>` destination is skipped first; parens are
     * balanced, `\` skips the next char, and a newline ends the search.
     */
    private fun destinationEnd(text: String, open: Int): Int {
        // Position just past the opening paren; depth starts at 1 for that paren, so the first
        // unmatched `)` ends the destination.
        var j = open + 1
        if (j < text.length && text[j] == '<') {
            j++
            while (j < text.length && text[j] != '>' && text[j] != '\n') j += if (text[j] == '\\') 2 else 1
            if (j >= text.length || text[j] != '>') return -1
            j++
        }
        var depth = 1
        while (j < text.length && text[j] != '\n') {
            when (text[j]) {
                '(' -> { depth++; j++ }
                ')' -> { j++; if (--depth == 0) return j }
                '\\' -> j += 2
                else -> j++
            }
        }
        return -1
    }

    private fun runLength(text: String, from: Int, ch: Char): Int {
        var j = from
        while (j < text.length && text[j] == ch) j++
        return j - from
    }

    /**
     * Index of the first backtick of a closing backtick run of exactly [length] at or
     * after [from], or `-1`. Never splits a LONGER run, so a double-backtick span
     * containing a single backtick can never be mis-closed.
     */
    private fun closingRun(text: String, from: Int, length: Int): Int {
        var j = from
        while (j < text.length) {
            if (text[j] != '`') { j++; continue }
            val n = runLength(text, j, '`')
            if (n == length) return j
            j += n
        }
        return -1
    }

    /** A fenced code block: the fence char and its run length (≥ 3). */
    private data class Fence(val char: Char, val length: Int)

    /** Detects an opening ` ``` ` / `~~~` fenced code block. */
    private fun fenceOpener(line: String): Fence? {
        val trimmed = line.trimStart()
        val ch = trimmed.firstOrNull() ?: return null
        if (ch != '`' && ch != '~') return null
        val n = runLength(trimmed, 0, ch)
        if (n < 3) return null
        // A backtick fence's info string cannot contain a backtick (CommonMark).
        if (ch == '`' && trimmed.drop(n).contains('`')) return null
        return Fence(ch, n)
    }

    /** A line closes a fence when it is `fence.length+` of the same char and nothing else. */
    private fun closesFence(line: String, fence: Fence): Boolean {
        val trimmed = line.trim()
        // Only the same char and at least the opening length closes; for example a ```` ``` ````
        // fence is not closed by `~~~` or by two backticks.
        return trimmed.length >= fence.length && trimmed.all { it == fence.char }
    }

    /** Protect and flush the pending paragraph run into [out] (a no-op when empty). */
    private fun flushParagraph(paragraph: ArrayList<String>, out: ArrayList<String>) {
        if (paragraph.isEmpty()) return
        // Lines are rejoined so that spans and links can cross line breaks; escaping never adds or
        // removes a newline, so the split gives the same line count back.
        out.addAll(escapeParagraph(paragraph.joinToString("\n")).split('\n'))
        paragraph.clear()
    }
}
