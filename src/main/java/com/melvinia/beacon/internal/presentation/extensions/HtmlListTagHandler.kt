/*
 * Turns the renamed list tags into plain-text markers while Html parses, keeping a stack of open
 * lists so each item gets a bullet or its next number.
 */
package com.melvinia.beacon.internal.presentation.extensions

import android.text.Editable
import android.text.Html
import org.xml.sax.XMLReader

/**
 * Renders the list tags that replaceHtmlListTagsWithCustomListTags wrote: bullets for unordered
 * lists, numbers for ordered ones, nested lists indented.
 */
internal class HtmlListTagHandler : Html.TagHandler {

    /** One entry per open list: null for an unordered list, else the last number used. */
    private val lists = ArrayDeque<Int?>()

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        // Lower-casing lets upper-case tag names match too.
        when (tag.lowercase()) {
            UL -> if (opening) lists.addLast(null) else lists.removeLastOrNull()
            OL -> if (opening) lists.addLast(0) else lists.removeLastOrNull()
            LI -> if (opening) {
                // Each item starts on its own line unless the output already ends in a line break.
                if (output.isNotEmpty() && output.last() != '\n') output.append('\n')
                // The top entry is replaced: null stays null for a bullet and a number goes up by
                // one, so the first item of an ordered list gets 1.
                val number = lists.removeLastOrNull()?.plus(1)
                lists.addLast(number)
                // Two spaces for each level past the first, so an item two lists deep gets two
                // spaces.
                output.append("  ".repeat((lists.size - 1).coerceAtLeast(0)))
                output.append(if (number == null) "• " else "$number. ")
            } else if (output.isNotEmpty() && output.last() != '\n') {
                output.append('\n')
            }
        }
    }

    /**
     * The rename keeps a closing slash and drops attributes, e.g. <OL start=3> becomes <hs_ol>,
     * while <link> is left alone.
     */
    companion object {
        private const val UL = "hs_ul"
        private const val OL = "hs_ol"
        private const val LI = "hs_li"

        /** Html handles ul, ol and li itself on newer APIs, so they are renamed for this handler. */
        fun replaceHtmlListTagsWithCustomListTags(html: String): String = html
            .replace(Regex("<(/?)ul(\\s[^>]*)?>", RegexOption.IGNORE_CASE), "<$1$UL>")
            .replace(Regex("<(/?)ol(\\s[^>]*)?>", RegexOption.IGNORE_CASE), "<$1$OL>")
            .replace(Regex("<(/?)li(\\s[^>]*)?>", RegexOption.IGNORE_CASE), "<$1$LI>")
    }
}
