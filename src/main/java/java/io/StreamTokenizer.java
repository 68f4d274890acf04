package java.io;

import com.fenlavan.system.ArrayUtils;

/**
 * This class is used to eat a stream and split it into tokens.
 *
 */
public class StreamTokenizer
{
  /**
   * The type of the last token read.
   */
  public int ttype = -4; //unknown status

  /**
   * This constant indicates that no more tokens remain to be read.
   */
  public static final int TT_EOF = -1;

  /**
   * This constant indicates that the end of line has been reached.
   */
  public static final int TT_EOL = '\n';

  /**
   * The type of a token which is a word
   */
  public static final int TT_WORD = -3;

  /**
   * The type of a token which is a number
   */
  public static final int TT_NUMBER = -2;

  /**
   * The token if ttype is TT_WORD.
   */
  public String sval;

  /**
   * The token if ttype is TT_NUMBER.
   */
  public double nval;


  /**
   * The table of information about how to tokenize characters
   */
  private byte[] tokenTable;

  /**
   * Token parsing characteristic used in table
   */
  private static final byte ALPHABETIC = 0x01, 
         WHITESPACE = 0x02, 
         COMMENT = 0x04, 
         QUOTE = 0x08, 
         NUMBER = 0x10;

  /**
   * Indicates whether this stream parses end of line tokens
   */
  private boolean newLineMode;

  /**
   * Indicates whether this stream handles // style comments
   */
  private boolean slashSlashMode;

  /**
   * Indicates whether this stream handles /* style comments
   */
  private boolean slashStarMode;

  /**
   * The current lowercase mode;
   */
  private boolean lowerCaseMode;

  /**
   * The input stream
   */
  private LineNumberReader in;

  /**
   * Indicates whether the current token is pushed back;
   */
  private boolean pushed;

  /**
   * The buffer for storing tokens and to-string data
   */
  private StringBuffer buffer;

  /**
   * This character is read ahead for a couple of cases of comments
   */
  private int oopsChar = -1;


  //static strings for toString()
  private static final String TOKEN_STR = "Token[";
  private static final String EOF_STR = "EOF";
  private static final String EOL_STR = "EOL";
  private static final String N_STR = "n=";
  private static final String LINE_STR = "], line ";


  /**
   * Create a StreamTokenizer that parses the specified InputStream.
   *
   * @param input The InputStream to parse.
   */
  public StreamTokenizer(InputStream input)
  {
    in = new LineNumberReader(new InputStreamReader(input));
    initTable();
  }


  /**
   * Create a StreamTokenizer that parses the specified Reader.
   *
   * @param reader The Reader to parse.
   */
  public StreamTokenizer(Reader reader)
  {
    // An existing LineNumberReader is used directly, so its line count stays shared with the
    // caller.
    if(reader instanceof LineNumberReader)
      in = (LineNumberReader) reader;
    else
      in = new LineNumberReader(reader);
    initTable();
  }


  /**
   * Specifies that the character starts a comment that runs to the end
   * of the line.
   *
   * @param ch The comment character.
   */
  public void commentChar(int ch)
  {
    synchronized(this)
    {
      // Out-of-range codes are ignored. The entry becomes COMMENT alone, dropping any other flags
      // the char had.
      if(ch > -1 && ch < 256)
        tokenTable[ch] = COMMENT;
    }
  }

  /**
   * The value true means newlines are returned as tokens.
   *
   * @param eolSignifiance The new tokenizing state
   */
  public void eolIsSignificant(boolean eolSignifiance)
  {
    newLineMode = eolSignifiance;
  }


  /**
   * Initializes the character table.
   */
  private void initTable()
  {
    //initialize the string buffer
    buffer = new StringBuffer();

    // Each entry is a bit set of ALPHABETIC, WHITESPACE, COMMENT, QUOTE and NUMBER for one char
    // code, 0..255.
    byte[] temp = new byte[256];

    ArrayUtils.arrayFill(temp, 'A', 'Z' +1, ALPHABETIC);
    ArrayUtils.arrayFill(temp, 'a', 'z' +1, ALPHABETIC);
    // Codes 0 through 0x20 (space) are whitespace.
    ArrayUtils.arrayFill(temp, 0, 0x20+1, WHITESPACE);
    temp['/'] = COMMENT;

    temp['\''] = QUOTE;
    temp['"'] = QUOTE;

    tokenTable = temp;

    // Digits, '-' and '.' are ORed in as NUMBER after the other defaults are set.
    parseNumbers();
  }


  /**
   * Returns the line number whre the stream tokenizer is currently parsing.
   *
   * @return The line number.
   */
  public int lineno()
  {
    return in.getLineNumber();
  }


  /**
   * Sets whether word tokens are converted to lower case.
   *
   * @param lc lowercase mode.
   */
  public void lowerCaseMode(boolean lc)
  {
    lowerCaseMode = lc;
  }


  /**
   * Parses the next token in the input stream.  The token type is stored
   * in ttype and additional information is stored in nval or sval
   *
   * @return                      The value of ttype i.e. the token type
   *
   * @exception  IOException  If an I/O error occurs
   */
  public int nextToken()
     throws IOException
  {
    //make it thread safe
    synchronized(this)
    {
      // A pushed-back token is returned again without reading. ttype, sval and nval still hold its
      // values.
      if(pushed)
      {
        pushed = false;
        return ttype;
      }
      else
      {
        int currentToken;
        byte tokenType;

        LineNumberReader in = this.in;
        byte[] tokens = this.tokenTable;

        //loop looking for a token
        while(true)
        {
          //check the oops char
          if(oopsChar != -1)
          {
            currentToken = oopsChar;

            //reset the oops
            oopsChar = -1;
          }
          else
          {
            currentToken = in.read();
          }

          if(currentToken == -1)
          {
            ttype = TT_EOF;
            return TT_EOF;
          }

          //if in newlinemode return, otherwise the table decides
          if(currentToken == '\n' && newLineMode)
          {
            ttype = TT_EOL;
            return TT_EOL;
          }

          // Keeps the index inside the 256-entry table. A char above 255 is looked up by its low
          // byte, e.g. 0x141 uses the entry for 'A', but the token keeps the char itself.
          tokenType = tokens[currentToken & 0xFF];

          //check for slash comments
          if(currentToken == '/')
          {
            if(slashSlashMode)
            {
              // Reads one char ahead to tell "//" from a lone '/'.
              oopsChar = in.read();

              if(oopsChar == '/')
              {
                //set so the comment will be gobbled in next block
                oopsChar = '\n';
                // Same as below: the '\n' put back in oopsChar keeps the line end visible after
                // the rest of the line is consumed.
                tokenType = WHITESPACE;
                //burn rest of line
                in.readLine();
              }
            }
            //check for slash star
            if(slashStarMode)
            {
              //set oops char so it is read next pass, unless the slash slash check read it
              if(!slashSlashMode)
                oopsChar = in.read();

              //if slash star break to next block, else
              //oopsChar was not used
              if(oopsChar == '*')
              {
                //set oops char to -1
                oopsChar = -1;

                //loop till \*/ comment is satisfied
                while(true)
                {
                  if(oopsChar == -1)
                    currentToken = in.read();
                  else
                  {
                    //use the stored char
                    currentToken = oopsChar;

                    //set oops char to -1
                    oopsChar = -1;
                  }

                  if(currentToken == -1)
                  {
                    ttype = TT_EOF;
                    return TT_EOF;
                  }
                  else if(currentToken == '*')
                  {
                    currentToken = in.read();

                    //modify the tokentype to gobble the rest of
                    //the comment
                    if(currentToken == '/')
                    {
                      tokenType = WHITESPACE;
                      break;
                    }
                    //otherwise save this token for the next pass
                    else
                      oopsChar = currentToken;
                  }
                }
              }
              //end of if currentToken == *

            }//end of else if slashStarMode

          }//end of if currentToken=='/'

          //check for and gobble comments
          if((tokenType & COMMENT) != 0)
          {
            // gobble the rest of the line, unless the char read ahead after a '/' already ended it
            if(oopsChar != '\n')
              in.readLine();
            //set the reset char to a newline
            oopsChar = '\n';
            // The rest of the line has been consumed, so '\n' is put back in oopsChar. The next
            // pass still sees the line end and returns TT_EOL when eol is significant.
            tokenType = WHITESPACE;
          }

          // Whitespace, including gobbled comments, loops on to the next char instead of returning
          // a token.
          if((tokenType & WHITESPACE) != 0)
            continue;

          //empty the string buffer
          StringBuffer buffer = this.buffer;
          buffer.setLength(0);

          if((tokenType & NUMBER) != 0)
          {
            //place the current token in the oops char so it will
            //be the first char processed
            oopsChar = currentToken;

            // Any run of NUMBER chars is collected, so "1-2" is a single token. The char that ends
            // the run stays in oopsChar and starts the next call.
            do
            {
              buffer.append((char)oopsChar);

              oopsChar = in.read();
            }
            while((oopsChar != -1) && ((tokens[oopsChar & 0xFF] & NUMBER) != 0));

            String s = buffer.toString();

            // A run that is not a valid double, such as "-" or "1.2.3", gives nval 0.0 but is
            // still TT_NUMBER.
            try
            {
              nval = new Double(s);
            }
            catch(NumberFormatException ignore)
            {
              //unparsable numbers become 0
              nval = 0.0;
            }

            ttype = TT_NUMBER;
            return TT_NUMBER;
          }//end of if NUMBER

          if((tokenType & ALPHABETIC) != 0)
          {
            //dont forget to keep the last token for the next pass
            oopsChar = currentToken;

            do
            {
              if(lowerCaseMode)
              {
                currentToken = Character.toLowerCase((char)oopsChar);
                buffer.append((char)currentToken);
              }
              else
                buffer.append((char)oopsChar);

              oopsChar = in.read();
            }
            // Words continue through NUMBER chars, so "a1.5" is one word. A word cannot start with
            // a digit because NUMBER is tested first.
            while((oopsChar != -1) &&
                 ((tokens[oopsChar & 0xFF] & (ALPHABETIC | NUMBER)) != 0));

            sval = buffer.toString();

            ttype = TT_WORD;
            return TT_WORD;
          }//end of if ALPHABETIC

          if((tokenType & QUOTE) != 0)
          {
            int c = in.read();

            //loop till the next quote is detected
            while(c != currentToken)
            {
              // A newline ends an unterminated string and is left in oopsChar, so it is still seen
              // as a line end on the next call.
              if(c == '\n')
              {
                //set so the newline will be returned
                oopsChar = '\n';
                break;
              }
              else if(c == -1)
                break;
              else if(c == '\\')
              {
                c = in.read();

                // A backslash at EOF ends the string without adding anything.
                if(c != -1)
                {
                  switch(c)
                  {
                    case 'n' :
                      c = '\n';
                      break;
                    case 'r' :
                      c = '\r';
                      break;
                    case 't' :
                      c = '\t';
                      break;
                    case 'f' :
                      c = '\f';
                      break;
                    case 'b' :
                      c = '\b';
                      break;
                    case 'v' :
                      c = 0x0B;  //vertical tab
                      break;
                    case 'a' :
                      c = 0x07;  //bell
                      break;
                    // An unknown escape keeps the char itself, so \\ gives a backslash and \q
                    // gives q.
                    default :
                      break;
                  }
                }
                else
                  break;
              }//end of else if c == \

              buffer.append((char)c);

              c = in.read();
            }//end of while c != currentToken

            sval = buffer.toString();

            //the token type of a quoted string is its quote char
            ttype = currentToken;

            // ttype is the quote char, and sval holds the text without its quotes.
            return currentToken;
          }//end of if QUOTE

          //an ordinary char is its own token type
          ttype = currentToken;
          return currentToken;

        }//end of while(true)

      }//end of not pushed

    }//end of sync
  }


  /**
   * Tells this stream to consider the specified char to be non-special.
   *
   * @param  c  The char to make ordinary
   */
  public void ordinaryChar(int c)
  {
    synchronized(this)
    {
      if(c > -1 && c < 256)
        tokenTable[c] = 0;
    }
  }


  /**
   * Set all the ascii chars within the range specified to non special.
   */
  public void ordinaryChars(int low, int hi)
  {
    tableFill(low, hi, (byte)0);
  }


  /**
   * Tells this stream to interpret numbers.
   */
  public void parseNumbers()
  {
    synchronized(this)
    {
      byte[] tokens = tokenTable;

      //tune into the digits
      for(int i = '0'; i < '9' +1; i++)
           tokens[i] |= NUMBER;

      //also tune into the negative and decimal
      tokens['-'] |= NUMBER;
      tokens['.'] |= NUMBER;

      tokenTable = tokens;
    }
  }


  /**
   * Allows for recycling of the last token read.
   */
  public void pushBack()
  {
    pushed = true;
  }


  /**
   * Tells this stream to consider the specified char to be quoteing the string
   * defined by the becharing and trailing occurences of c.
   */
  public void quoteChar(int c)
  {
    synchronized(this)
    {
      // The entry becomes QUOTE alone, replacing any other flags.
      if(c > -1 && c < 256)
        tokenTable[c] = QUOTE;
    }
  }


  /**
   * Makes all characters ordinary.
   */
  public void resetSyntax()
  {
    synchronized(this)
    {
      ArrayUtils.arrayFill(tokenTable,0,256,(byte)0x00);
    }
  }


  /**
   * Tells this StreamTokenizer whether or not to recognise C++ "//" comments.
   *
   * @param recognize If true then C++ comments are recognized.
   */
  public void slashSlashComments(boolean recognize)
  {
    slashSlashMode = recognize;
  }


  /**
   * Indicates whether or not to recognise C "/*" comments.
   *
   * @param  recognize is true the C comments should be recognized.
   */
  public void slashStarComments(boolean recognize)
  {
    slashStarMode = recognize;
  }

  private void tableFill(int low, int hi, byte val)
  {
    synchronized(this)
    {
      // Bounds are clamped to the table, e.g. whitespaceChars(-5, 300) fills 0 through 255.
      if(low < 0)
        low = 0;

      if(hi > 255)
        hi = 255;

      //fill the table
      ArrayUtils.arrayFill(tokenTable, low, hi+1, val);
    }
  }


  /**
   * Returns a String containing the type and line number of the last token in
   * the following form: Token[n=3.14159], line 1.
   */
  public String toString()
  {
    synchronized(this)
    {
      //get the buffer and empty it
      StringBuffer buff = buffer;
      // The token buffer is reused here, so toString shares it with nextToken under the same lock.
      buff.setLength(0);

      buff.append(TOKEN_STR);

      // Produces e.g. Token[abc], line 4, Token[n=2.5], line 4 or Token['('], line 4. An ordinary
      // '\n' token prints as EOL because TT_EOL equals '\n'.
      switch(ttype)
      {
        case TT_EOF :
          buff.append(EOF_STR);
          break;
        case TT_EOL :
          buff.append(EOL_STR);
          break;
        case TT_WORD :
          buff.append(sval);
          break;
        case TT_NUMBER :
          buff.append(N_STR);
          buff.append(nval);
          break;
        default :
          buff.append('\'');
          buff.append((char)ttype);
          buff.append('\'');
      }//end of switch

      buff.append(LINE_STR);

      buff.append(in.getLineNumber());

      return buff.toString();
    }
  }


  /**
   * Tells this stream to consider the specified char to be a whitespace
   * character.
   */
  public void whitespaceChars(int low, int hi)
  {
    tableFill(low,hi,WHITESPACE);
  }


  /**
   * Sets all the specified token values to the alphabetic token flag
   */
  public void wordChars(int low, int hi)
  {
    tableFill(low,hi,ALPHABETIC);
  }
}
