package com.microchip.crownking;

import java.util.ArrayList;
import java.util.List;

public class Paragraph
{
	/**
	 * Simple line filling for help messages.
	 *
	 * @param maxLineWidth The maximum line length including indentation
	 * @param leftLineMargin The width to indent each line (in spaces)
	 * @param rawText The user-entered raw text
	 */
	public static String breakAndFillText(String rawText, int maxLineWidth, int leftLineMargin)
	{
		List<String> paragraphs = breakParagraphs(rawText);
		String formattedText = "";
		for (int i = 0; i < paragraphs.size(); ++i)
		{
			if (i > 0)
			{
				// Each filled paragraph already ends in a newline, so this one newline leaves a
				// blank line between paragraphs.
				formattedText += "\n"; // add a blank line
			}
			formattedText += fillParagraph(paragraphs.get(i), maxLineWidth, leftLineMargin);
		}
		return formattedText;
	}

	/**
	 * Simple paragraph filling
	 * @param rawParagraph A block of text
	 * @param maxLineWidth The maximum line length including indentation
	 * @param leftMarginWidth The width to indent each line (in spaces)
	 * @return String The indented paragraph
	 */
	public static String fillParagraph(String rawParagraph, int maxLineWidth, int leftMarginWidth)
	{
		List<Word> words = new ArrayList<Word>();
		// Advances past the word just added. Whitespace before each word is skipped inside the
		// loop.
		for (int inStr = 0; inStr < rawParagraph.length(); inStr += words.get(words.size() - 1).getLength())
		{
			while (inStr < rawParagraph.length() && Character.isWhitespace(rawParagraph.charAt(inStr)))
			{
				inStr += 1;
			}
			words.add(new Word(rawParagraph, inStr));
		}
		List<Integer> wordsPerLine = new ArrayList<Integer>(); // an entry for the start of the line
		int lineLength = maxLineWidth - leftMarginWidth;
		int inWords = 0;
		while (inWords < words.size())
		{
			int width = lineLength;
			// The first word always starts a line, even if it alone is longer than the line.
			wordsPerLine.add(inWords); // start of the line
			width -= words.get(inWords).getLength();
			++inWords;
			while (inWords < words.size())
			{
				// Counts spaces as the output loop pads: two after a sentence end, one otherwise.
				// Keep both loops matching.
				--width; // the space that follows the word
				if (words.get(inWords - 1).endsSentence()) // in the previous word
				{
					--width; // the extra space there after the period
				}
				width -= words.get(inWords).getLength();
				// Breaks at zero, so a line's text stays at least one character shorter than
				// lineLength. With width 10 and margin 2, a line holds at most 7 characters.
				if (width <= 0) // too long
				{
					break;
				}
				++inWords;
			}
		}
		String indent = "";
		for (int i = 0 ; i < leftMarginWidth; ++i)
			indent += " ";
		String formattedParagraph = "";
		for (int i = 0; i < wordsPerLine.size(); ++i)
		{
			formattedParagraph += indent;
			inWords = wordsPerLine.get(i);
			formattedParagraph += words.get(inWords);
			int nextLine = words.size(); // default to the end of the words
			if (i + 1 != wordsPerLine.size())
				nextLine = wordsPerLine.get(i + 1);
			for (++inWords; inWords < nextLine; ++inWords)
			{
				String pad = " ";
				if (words.get(inWords - 1).endsSentence())
				{
					pad = "  ";
				}
				formattedParagraph += pad;
				formattedParagraph += words.get(inWords);
			}
			formattedParagraph += "\n";
		}
		return formattedParagraph;
	}

	/**
	 * Breaks up rawText into paragraphs
	 * Paragraphs are a sequence of characters separated by two or more newlines,
	 * but only containing single newlines. In that case, a space will be added.
	 * Any occurrence of multiple consecutive spaces will be converted to a single space.
	 * @param rawText A string containing the raw text
	 * @return List A list of strings, one for each paragraph in the rawText
	 */
	public static List<String> breakParagraphs(String rawText)
	{
		List<String> paragraphs = new ArrayList<String>();
		int inStr = 0;
		while (inStr < rawText.length())
		{
			int paragraphEnd = rawText.indexOf("\n\n", inStr);
			if (paragraphEnd < 0)
			{
				paragraphEnd = rawText.length();
			}
			// some clean up
			String paragraph = rawText.substring(inStr, paragraphEnd);
			paragraph = paragraph.trim();
			paragraph = paragraph.replace('\n', ' '); // turn linefeeds into spaces
			paragraph = paragraph.replaceAll("  +", " "); // fold multiple spaces

			if (paragraph.length() > 0)
			{
				// do not add empty lines as paragraphs
				paragraphs.add(paragraph);
			}
			// Skips the "\n\n" separator. Extra newlines stay in the next paragraph and are
			// trimmed there. Empty input gives an empty list.
			inStr = paragraphEnd + 2;
		}
		return paragraphs;
	}
}
