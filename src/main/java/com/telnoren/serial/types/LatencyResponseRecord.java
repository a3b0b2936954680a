/*
 * Serializes and parses a latency response record: a status field followed, only when the status
 * is 0, by latency, direct-or-indirect, last-hop LQI and last-hop RSSI fields. When building
 * bytes, the child objects hold the field values: updateValue concatenates their bytes into this
 * record's value. parseValue slices a received value back into them with a moving cursor.
 * getTypeLength applies the same status rule to measure a record inside a larger buffer.
 */
package com.telnoren.serial.types;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class LatencyResponseRecord extends ASerialType
{

   /**
    * Each field starts at its type's default, so a new record serializes those defaults;
    * _lastHopRSSI, for example, starts as Int8's sentinel byte 0x80.
    */
   private LatencyStatusEnum _latencyStatus = new LatencyStatusEnum();
   private UInt16 _latency = new UInt16();
   private DirectOrIndirectEnum _directorIndirect = new DirectOrIndirectEnum();
   private UInt8 _lastHopLQI = new UInt8();
   private Int8 _lastHopRSSI = new Int8();

   public LatencyResponseRecord()
   {
      this.updateValue();
   }
  
   public LatencyResponseRecord(byte[] v)
   {
      // The raw bytes are kept as given, and parseValue then spreads them over the child fields.
      this.setBytes(v);
      this.parseValue();
   }

   protected void parseValue()
   {
      int p = 0;
      int len = 0;
      len = _latencyStatus.getTypeLength(this.value, p);
      byte[] ba = Arrays.copyOfRange(this.value, p, p + len);
      p += len;
      _latencyStatus.setBytes(ba);
     
      // With a status other than 0 the other four fields keep their defaults or earlier values,
      // and toString still prints them.
      if( _latencyStatus.getValue() == 0 )
      {
         len = _latency.getTypeLength(this.value, p);
         // Arrays.copyOfRange pads with zero bytes when the input ends before a field does, and
         // throws when p is beyond the array length.
         ba = Arrays.copyOfRange(this.value, p, p + len);
         p += len;
         _latency.setBytes(ba);
         
         len = _directorIndirect.getTypeLength(this.value, p);
         ba = Arrays.copyOfRange(this.value, p, p + len);
         p += len;
         _directorIndirect.setBytes(ba);
         
         len = _lastHopLQI.getTypeLength(this.value, p);
         ba = Arrays.copyOfRange(this.value, p, p + len);
         p += len;
         _lastHopLQI.setBytes(ba);
         
         len = _lastHopRSSI.getTypeLength(this.value, p);
         ba = Arrays.copyOfRange(this.value, p, p + len);
         p += len;
         _lastHopRSSI.setBytes(ba);
         
      }
   }
   
   protected void updateValue()
   {
      byte[] ba = null;
      ByteArrayOutputStream baOs = new ByteArrayOutputStream();
      try
      {
         // The write order must match parseValue and getTypeLength, because fields are simply
         // concatenated and located only by position.
         ba = _latencyStatus.getBytes();
         baOs.write(ba);
        
         if( _latencyStatus.getValue() == 0 )
         {
            ba = _latency.getBytes();
            baOs.write(ba);

            ba = _directorIndirect.getBytes();
            baOs.write(ba);

            ba = _lastHopLQI.getBytes();
            baOs.write(ba);

            ba = _lastHopRSSI.getBytes();
            baOs.write(ba);
         }
         
         this.setBytes(baOs.toByteArray());
      }
      catch (IOException ioe)
      {
         // Either failure leaves a single zero byte, the minimum length.
         this.setBytes(new byte[this.getMinLength()]);
      }
      catch (NullPointerException npe)
      {
         this.setBytes(new byte[this.getMinLength()]);
      }
   }
   
   public LatencyStatusEnum getLatencyStatus() { return _latencyStatus; }
   /**
    * Each setter replaces the child and re-serializes. Changing a child obtained from a getter
    * does not rerun updateValue here, so call the matching setter afterwards to refresh the bytes.
    */
   public void setLatencyStatus(LatencyStatusEnum val)
   {
      _latencyStatus = val;
      this.updateValue();
   }
   
   public UInt16 getLatency() { return _latency; }
   public void setLatency(UInt16 val)
   {
      _latency = val;
      this.updateValue();
   }
   
   public DirectOrIndirectEnum getDirectorIndirect() { return _directorIndirect; }
   public void setDirectorIndirect(DirectOrIndirectEnum val)
   {
      _directorIndirect = val;
      this.updateValue();
   }

   public UInt8 getLastHopLQI() { return _lastHopLQI; }
   public void setLastHopLQI(UInt8 val)
   {
      _lastHopLQI = val;
      this.updateValue();
   }
   
   public Int8 getLastHopRSSI() { return _lastHopRSSI; }
   public void setLastHopRSSI(Int8 val)
   {
      _lastHopRSSI = val;
      this.updateValue();
   }

   public String toString()
   {
      // Every line ends in CR LF, and all five fields are printed whatever the status.
      StringBuilder sb = new StringBuilder();
      sb.append("Latency Status: ");
      sb.append(_latencyStatus.toString());
      sb.append("\r\n");
      sb.append("Latency: ");
      sb.append(_latency.toString());
      sb.append("\r\n");
      sb.append("Direct or Indirect: ");
      sb.append(_directorIndirect.toString());
      sb.append("\r\n");
      sb.append("Last Hop LQI: ");
      sb.append(_lastHopLQI.toString());
      sb.append("\r\n");
      sb.append("Last Hop RSSI: ");
      sb.append(_lastHopRSSI.toString());
      sb.append("\r\n");
      
      return sb.toString();
   }

   public int getMinLength()
   {
      return 1;
   }

   public int getTypeLength(byte[] ba, int offset)
   {
      int totalLength = 0;
      
      // The status length comes first because the byte just before the new running total decides
      // whether the other fields follow.
      totalLength += _latencyStatus.getTypeLength(ba, offset + totalLength);
      
      // The remaining fields are only present when the status byte is 0
      if( ba[(offset + totalLength - 1)] == 0 )
      {
         totalLength += _latency.getTypeLength(ba, offset + totalLength);
         totalLength += _directorIndirect.getTypeLength(ba, offset + totalLength);
         totalLength += _lastHopLQI.getTypeLength(ba, offset + totalLength);
         totalLength += _lastHopRSSI.getTypeLength(ba, offset + totalLength);
      }
      
      // With a status other than 0 this is the status field's length alone.
      return totalLength;
   }
}
