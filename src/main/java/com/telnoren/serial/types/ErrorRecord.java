/*
 * Builds a two-part record from an error condition byte followed by a sub-error value, keeping the
 * base class's byte array and the two part objects in step. parseValue splits stored bytes into
 * the parts, and updateValue joins the parts' bytes back into the record. Each setter calls
 * updateValue so the record's bytes follow the new part.
 */
package com.telnoren.serial.types;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ErrorRecord extends ASerialType
{
  private ErrorConditionEnum          _errorCondition         = new ErrorConditionEnum ();

  private SerialEnum8                 _subError               = new SerialEnum8 ();

  public ErrorRecord () { updateValue (); };

  public ErrorRecord ( byte[] v )
  {
    super ();

    // The bytes must be stored before parseValue, which reads them from value.
    setBytes( v );

    parseValue ();
  }

  @Override
  protected void parseValue ()
  {
    int p = 0;

    int len = 0;

    byte ba[];

    len = _errorCondition.getTypeLength ( value, p );

    // copyOfRange pads with zeros if value is shorter than p + len, and throws if p is past the
    // end.
    ba = Arrays.copyOfRange( value, p, p + len );                         p += len;

    _errorCondition.setBytes ( ba );

    // The sub-error's length is asked at the offset just past the condition byte, so a
    // variable-length part can read its own header there.
    len = _subError.getTypeLength ( value, p );

    ba = Arrays.copyOfRange( value, p, p + len );                         p += len;

    _subError.setBytes ( ba );
  }

  @Override
  protected void updateValue ()
  {
    ByteArrayOutputStream baOs = new ByteArrayOutputStream();

    try
    {
      byte ba[];

      ba = _errorCondition.getBytes ( );

      baOs.write( ba );

      ba = _subError.getBytes ( );

      baOs.write( ba );

      setBytes ( baOs.toByteArray( ) );
    }
    catch ( IOException ioe )
    {
      // Either failure, including a null part passed to a setter, leaves a zero-filled value of
      // two bytes.
      setBytes ( new byte [ getMinLength() ] );
    }
    catch ( NullPointerException npe )
    {
      setBytes ( new byte [ getMinLength() ] );
    }
  }

  public ErrorConditionEnum getErrorCondition ()
  {
    return _errorCondition;
  }

  public void setErrorCondition ( ErrorConditionEnum val )
  {
    // The record keeps this object; later changes made to it are not picked up here until
    // updateValue runs again.
    _errorCondition = val;

    updateValue();
  }
  public SerialEnum8 getSubError ()
  {
    return _subError;
  }

  public void setSubError ( SerialEnum8 val )
  {
    _subError = val;

    updateValue();
  }

  @Override
  public String toString ()
  {
    StringBuilder sb = new StringBuilder();

    sb.append( "Error Condition: " );
    sb.append( _errorCondition.toString() ); sb.append( "\r\n" );
    sb.append( "Sub Error: " );
    sb.append( _subError.toString() ); sb.append( "\r\n" );

    return sb.toString();
  }

  @Override
  public int getMinLength ()
  {
    return 2;
  }

  // byteLength = Unknown
  @Override
  public int getTypeLength ( byte [] ba, int offset )
  {
    int totalLength = 0;

    totalLength += _errorCondition.getTypeLength ( ba, offset + totalLength );
    // Example: one byte for the condition plus whatever length the sub-error reports at offset +
    // 1.
    totalLength += _subError.getTypeLength ( ba, offset + totalLength );

    return totalLength;
  }
}
