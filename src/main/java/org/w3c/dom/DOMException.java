/*
 * Unchecked DOM error that carries a numeric code alongside its message, and whose toString puts
 * the class name, the code's constant name and the message together into one string.
 */
package org.w3c.dom;

public class DOMException extends RuntimeException
{
  public static final short INDEX_SIZE_ERR              =  1;
  public static final short HIERARCHY_REQUEST_ERR       =  3;
  public static final short WRONG_DOCUMENT_ERR          =  4;
  public static final short NO_MODIFICATION_ALLOWED_ERR =  7;
  public static final short NOT_FOUND_ERR               =  8;
  public static final short NOT_SUPPORTED_ERR           =  9;
  public static final short INVALID_STATE_ERR           = 11;
  public static final short INVALID_MODIFICATION_ERR    = 13;
  public static final short INVALID_ACCESS_ERR          = 15;
  public static final short TYPE_MISMATCH_ERR           = 17;
  /**
   * Public and not final, so the code can be changed after construction; toString reads whatever
   * value it holds at the moment it is called.
   */
  public short code;

  public DOMException(short code, String message)
  {
    super(message);
    this.code = code;
  }

  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    
    // getClass() gives the runtime class, so a subclass shows its own name here.
    buffer.append(getClass().getName());

    // For example, code 8 with message "x" gives "org.w3c.dom.DOMException (NOT_FOUND_ERR): x".
    switch (code)

    {
    case INDEX_SIZE_ERR:
      buffer.append(" (INDEX_SIZE_ERR)");
      break;
    case HIERARCHY_REQUEST_ERR:
      buffer.append(" (HIERARCHY_REQUEST_ERR)");
      break;
    case WRONG_DOCUMENT_ERR:
      buffer.append(" (WRONG_DOCUMENT_ERR)");
      break;
    case NO_MODIFICATION_ALLOWED_ERR:
      buffer.append(" (NO_MODIFICATION_ALLOWED_ERR)");
      break;
    case NOT_FOUND_ERR:
      buffer.append(" (NOT_FOUND_ERR)");
      break;
    case NOT_SUPPORTED_ERR:
      buffer.append(" (NOT_SUPPORTED_ERR)");
      break;
    case INVALID_STATE_ERR:
      buffer.append(" (INVALID_STATE_ERR)");
      break;
    case INVALID_MODIFICATION_ERR:
      buffer.append(" (INVALID_MODIFICATION_ERR)");
      break;
    case INVALID_ACCESS_ERR:
      buffer.append(" (INVALID_ACCESS_ERR)");
      break;
    case TYPE_MISMATCH_ERR:
      buffer.append(" (TYPE_MISMATCH_ERR)");
      break;
    // Any code outside the ten constants, such as 2, falls here and prints "(unknown type)"
    // instead of failing.
    default:
      buffer.append(" (unknown type)");
      break;
    }
    String message = this.getMessage();
    // A null message leaves out both the colon and the text, so the result ends at the closing
    // bracket.
    if (message != null) {
      buffer.append(": ");
      buffer.append(message);
    }
    return buffer.toString();
  }
}
