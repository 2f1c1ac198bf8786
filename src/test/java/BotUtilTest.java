/*
 * Pins down by example what BotUtil's three text helpers return, each assertion pairing an input
 * with the exact string expected.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BotUtilTest
{
	@Test
	void getStringsBetweenCollectsEveryPiece()
	{
		//markers match in any case; a blank piece is kept but not wrapped
		assertEquals("[a][b] ", BotUtil.GetStringsBetween("<P>a</p>x<p>b</P><p> </p>", "<p>", "</p>", "[", "]", false, false));
		//an opening marker may be the closing marker's last character
		assertEquals("ab", BotUtil.GetStringsBetween("#a#b#", "#", "#", "", "", false, false));
		// The first flag keeps the markers with each piece, so only the text outside them is lost.
		assertEquals("<p>a</p>", BotUtil.GetStringsBetween("x<p>a</p>y", "<p>", "</p>", "", "", true, false));
		assertEquals("", BotUtil.GetStringsBetween("<p>a", "<p>", "</p>", "", "", false, false));
		// The second flag strips tags inside a piece, so "<b>a</b>" adds just "a" and then the
		// suffix.
		assertEquals("a b ", BotUtil.GetStringsBetween("<td><b>a</b></td><td>b</td>", "<td>", "</td>", "", " ", false, true));
	}

	@Test
	void stripHtmlKeepsTheTextBetweenTags()
	{
		assertEquals("ac", BotUtil.StripHtml("a<b>c"));
		assertEquals("x y", BotUtil.StripHtml("<p>x&nbsp;y</p>"));
		assertEquals("", BotUtil.StripHtml("<br><br>"));
	}

	@Test
	void replaceStringsReplacesEveryMatchLeftToRight()
	{
		// Matches do not overlap: "aa" is replaced once in "aaa" and the third a stays.
		assertEquals("ba", BotUtil.ReplaceStrings("aaa", "aa", "b"));
		assertEquals("hi jack, jack", BotUtil.ReplaceStrings("hi #username#, #username#", "#username#", "jack"));
		assertEquals("none", BotUtil.ReplaceStrings("none", "#username#", "jack"));
	}
}
