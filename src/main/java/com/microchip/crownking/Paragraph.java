package com.microchip.crownking;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to break a string into paragraphs,
 * convert whitespace to single blanks,
 * and fill the paragraphs into lines.
 */
public class Paragraph
  {
  /**
   * Given a mangled string, break it into paragraphs
   * and fill each paragraph,
   * separating the filled paragraphs with a newline.
   * @param strMangled   The mangled string to unmangle into paragraphs.
   * @param nWidth   The page width, including the left border.
   * @param nBorder   The width of the left border.
   * @return   The filled paragraphs.
   */
  public static String breakAndFillText(String strMangled, int nWidth, int nBorder)
    {
    // Empty or all-whitespace input yields no paragraphs, so the result is then the empty string.
    List<String> para = Paragraph.breakParagraphs(strMangled);
    
    // ----------------------------------------------------------
    // Fill each paragraph, separating them with a newline.
    // ----------------------------------------------------------
    String strOut = "";
    for(int n=0;  n<para.size();  n++)
      {
      // Each filled paragraph already ends with a newline, so this extra one leaves a blank line
      // between paragraphs.
      if(n > 0)          { strOut += "\n"; }
      strOut += Paragraph.fillParagraph(para.get(n), nWidth, nBorder);
      }
    
    return strOut;
    }


  /**
   * Given a string that is believed to be a paragraph,
   * fill it (break it into lines).
   * Words are separated by one blank, or by two blanks
   * after a word that ends a sentence.
   * Each line is prefixed with the left border and ends with a newline.
   * @param strMangled   The mangled string to unmangle into a filled paragraph.
   * @param nWidth   The page width, including the left border.
   * @param nBorder   The width of the local left border, which is added to all output lines.
   * @return   A filled string.
   */
  public static String fillParagraph(String strMangled, int nWidth, int nBorder)
    {
    // ----------------------------------------------------------
    // Allocate all the words separately.
    // ----------------------------------------------------------
    int begin=0;
    List<Word> vword = new ArrayList<Word>();
    // Each Word starts at a non-whitespace character or at the end of the string, so begin either
    // advances by the word's length or the loop ends. A zero-length word appears only when the
    // string ends in whitespace.
    while(begin<strMangled.length())
      {
      while( (begin<strMangled.length())
          && (Character.isWhitespace(strMangled.charAt(begin))) )
        {
        begin++;
        }
      vword.add(new Word(strMangled, begin));
      begin = begin + vword.get(vword.size() - 1).getLength();
      }

    // ----------------------------------------------------------
    // Gather them into lines of <nWidth characters.
    // ----------------------------------------------------------
    List<Integer> vnLineBegin = new ArrayList<Integer>();
    // If nBorder is not less than nWidth this is zero or negative, and every word then gets a line
    // of its own.
    int nLineWidth = nWidth - nBorder;
    int nBegin=0;
    while(nBegin<vword.size())
      {
      // nPos counts the columns still free; a word is added only if some stay free, so the text on
      // a line is at most nLineWidth-1 characters.
      int nPos = nLineWidth;

      // --------------------------------------------------------
      // Include the indicated word.
      // --------------------------------------------------------
      vnLineBegin.add(nBegin);
      // The first word is always taken, even if longer than the line, so words are never split and
      // every line holds at least one word.
      nPos -= vword.get(nBegin).getLength();
      nBegin++;

      // --------------------------------------------------------
      // Include following words as long as they fit on the line.
      // --------------------------------------------------------
      while(nBegin<vword.size())
        {
        // One column for the blank before the next word; these widths must match the separators
        // written when the lines are built.
        nPos--;
        // --------------------------------------------------------
        // Take any blanks at the end of a sentence into account here.
        // --------------------------------------------------------
        if(vword.get(nBegin-1).endsSentence())   { nPos--; }
        nPos -= vword.get(nBegin).getLength();
        // With nWidth 10 and nBorder 2, nLineWidth is 8. Words "ab", "cd" and "ef" leave 6, then
        // 3, then 0, so "ef" starts the next line.
        if(nPos <= 0)        { break; }
        nBegin++;
        } // end of while(nBegin...)
      } // end of while(nBegin...)
    
    // ----------------------------------------------------------
    // Set up the borders.
    // ----------------------------------------------------------
    String strBorder = "";
    for(int n=0; n<nBorder; n++)   { strBorder += " "; }

    // ----------------------------------------------------------
    // Allocate each line to a string.
    // ----------------------------------------------------------
    String strOut = "";
    for(int nLine=0; nLine<vnLineBegin.size(); nLine++)
      { 
      // --------------------------------------------------------
      // Add the local border.
      // --------------------------------------------------------
      strOut += strBorder;

      // --------------------------------------------------------
      // Append the initial word on this line.
      // We know there is at least one.
      // --------------------------------------------------------
      int wb = vnLineBegin.get(nLine);
      strOut += vword.get(wb);
    
      // --------------------------------------------------------
      // Append all of the words between wb and the beginning of 
      // the next line.
      // Blanks at the ends of sentences are double.
      // --------------------------------------------------------
      int wbGoal;
      // The last line runs to the final word; the others stop where the next line begins.
      if(nLine+1 == vnLineBegin.size())        { wbGoal = vword.size(); }
      else                                     { wbGoal = vnLineBegin.get(nLine+1); }
      for(wb++;  wb<wbGoal;  wb++)
        {
        String strSep = " ";
        if(vword.get(wb-1).endsSentence())    { strSep = "  "; }
        strOut += strSep;
        strOut += vword.get(wb);
        }
    
      // --------------------------------------------------------
      // Add linefeed.
      // --------------------------------------------------------
      strOut += "\n";
      } // end of for(nLine...)
    return strOut;
    } // end of fillParagraph


  /**
   * Break a string into paragraphs.
   * <p>
   * Paragraphs are delimited by "\n\n".
   * Each paragraph is trimmed, its newlines are turned into
   * blanks and runs of blanks are reduced to one.
   * Empty paragraphs are dropped.
   * @param strMangled   The mangled string to unmangle into paragraphs.
   * @return   A list of clean, single-spaced paragraphs.
   */
  public static List<String> breakParagraphs(String strMangled)
    {
    List<String> para = new ArrayList<String>();
    
    // ----------------------------------------------------------
    // Split string into paragraphs.
    // Two consecutive newlines delimit a paragraph.
    // ----------------------------------------------------------
    int begin=0;
    int end;
    while(begin<strMangled.length())
      {
      // ------------------------------------------------------
      // Accumulate a whole paragraph, up to the next "\n\n"
      // or the end of the string.
      // ------------------------------------------------------
      end = strMangled.indexOf("\n\n",begin);
      // Without another "\n\n" the rest of the string is the last paragraph. "\r\n" line endings
      // never form the delimiter, since "\r\n\r\n" holds no "\n\n".
      if(end<0)          { end=strMangled.length(); }
      // Only blanks are collapsed below; tabs inside a paragraph remain and act as word separators
      // when it is filled.
      String strRaw = strMangled.substring(begin, end);
    
      // ------------------------------------------------------
      // Convert newlines to blanks,
      // then replace consecutive blanks with 1.
      // ------------------------------------------------------
      String strTrim = strRaw.trim().replace('\n',' ').replaceAll("  +"," ");
    
      // Runs of three or more newlines leave an empty or blank piece, which is dropped here.
      if(strTrim.length()>0)          { para.add(strTrim); }
      // Skips the two delimiter newlines; after the last paragraph begin passes the length and the
      // loop ends.
      begin = end+2;
      }
    
    return para;
    } // end of breakParagraphs(strMangled)

  } // end of class Paragraph
