package com.microchip.crownking;

/**
 * A class for representing a word in a text.
 * <p>
 * "Word" means "text delimited by whitespace".
 * The word keeps the text it was found in, its start index
 * and its length; the initial whitespace, if any, is not part of it.
 */
public class Word
  {
  /**
   * The whole source text is kept, and toString cuts the word out of it on each call.
   */
  private String text;
  private int begin, length;
  private boolean endsSentence;


  /**
   * Allocate and initialize a new word.
   * @param text   The string we are searching.
   * @param begin   The index in the string where the word starts.
   */
  public Word(String text, int begin)
    {
    this.text = text;
    this.begin = begin;
    length = 0;
    endsSentence = false;

    int end = begin;
    // --------------------------------------------------------
    // Size out the word.
    // --------------------------------------------------------
    while((end<text.length())&&( !Character.isWhitespace(text.charAt(end))) )
      { end++; }
    // Zero when begin is at whitespace or at the end of the text; endsSentence then stays false.
    length = end-begin;
    
    // --------------------------------------------------------
    // Check for sentence ending characters.
    // --------------------------------------------------------
    if(length >= 1)
      {
      // The last word of the text always counts as ending a sentence, whatever its final
      // character.
      int nLastPos = end - 1;

      // ------------------------------------------------------
      // If this word is at the end of the text, OR if the last
      // position is a sentence-ending character,
      // set the sentence-ending bit.
      // ------------------------------------------------------
      if(end == text.length())
        { endsSentence = true; }
      else if( (text.charAt(nLastPos) == '.')
            || (text.charAt(nLastPos) == '?')
            || (text.charAt(nLastPos) == '!') )
        { endsSentence = true; }
      else if( (length >= 2)
               && (
                   (text.charAt(nLastPos) == '\'')
                   || (text.charAt(nLastPos) == '\"')
                   || (text.charAt(nLastPos) == ')') 
                  )
             )
        {
        // ----------------------------------------------
        // If the last position is a quote or closing
        // parenthesis after a sentence-ending mark,
        // allow it.
        // ----------------------------------------------
        int nPrev = nLastPos - 1;
        // Requiring a length of at least 2 keeps nPrev inside the word, so "done.)" ends a
        // sentence but a lone ")" does not.
        if( (text.charAt(nPrev) == '.')
            || (text.charAt(nPrev) == '?')
            || (text.charAt(nPrev) == '!') )
          { endsSentence = true; }
        }
      }
    } // end of Word(text, begin)

  
  /**
   * Return the actual substring of the text that makes up this word.
   */
  @Override
  public String toString()
    { return text.substring(begin, begin + length); }


  /**
   * Return the length of the word.
   * @return   The character count of the word.
   */
  public int getLength()                 { return length; }


  /**
   * Does this word end a sentence?
   * @return   true iff the word is at the end of the text,
   * or its last character is <i>"."</i> or <i>"!"</i> or <i>"?"</i>,
   * or its second-to-last character is one of the three and the last one
   * is a single (') or double (") quote or a closing parenthesis.
   */
  public boolean endsSentence()            { return endsSentence; }

  } // end of class Word
