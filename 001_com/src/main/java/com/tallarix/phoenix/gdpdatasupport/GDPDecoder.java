/*
 * Turns GDP byte payloads into element objects. A caller looks up a Decoder by the one-byte type
 * enum with findDecoder, calls decodeBytes at the offset just past that enum, and advances its own
 * offset by the byte count in the returned GDPDecodeResult. Each nested decoder covers a family of
 * type enums and reads big-endian fields with the shared getUnsigned16, getSigned16, getUnsigned32
 * and decode32 helpers. Most decoders also implement GDPTableCellElement, whose decodeCellBytes
 * reads the per-cell form used inside tables and returns a boxed Java value rather than an
 * element. TableDecoder joins both paths: it decodes one full element per column as a template,
 * clones it for every row, then fills the clones from the cell data that follows.
 */
package com.tallarix.phoenix.gdpdatasupport;

import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.FixedPoint;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPAlarm;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPBoolean;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPDataElement;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPElement;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPFixedPoint;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPInt;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPMarkup;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPMask;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPRUInt;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPRadioGroup;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPRangedInt;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPResizeableTable;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPString;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPStringList;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPTable;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPUnsignedInt;
import com.tallarix.tbusprotocols.DebugLog;
import com.tallarix.tbusprotocols.gdp.GDPProtocol;

/**
 * various utility methods and classes for unpacking bytes into GDP objects.
 * 
 */
public class GDPDecoder {

    // ------------------------------------------------------------------------

    private static Decoder[] elementDecoders = new Decoder[] {
	new StringDecoder(),
	new UnsignedIntDecoder(),
	new UnsignedIntDecoder(),
	new MarkupDecoder(),
	new BooleanDecoder(),

	new RangedUnsignedIntDecoder(),
	new MaskDecoder(),
	new TableDecoder(),
	new RadioGroupDecoder(),
	new AlarmDecoder(),

	new StringListDecoder(),
	new SignedIntDecoder(),
	new RangedSignedIntDecoder(),
	new FixedPointDecoder(),
	new RangedFixedPointDecoder()
			     };



    // ------------------------------------------------------------------------

    public static final int decode32(byte[] data, int pos) {
	// Assembles four bytes, most significant first. The first term is shifted as an int, so a high
	// byte of 0x80 or more makes the sum negative, and the cast yields the two's-complement value:
	// 80 00 00 01 gives -2147483647 and FF FF FF FF gives -1. Callers that need the unsigned
	// reading use getUnsigned32 instead.
	long val;
	val = ((data[pos] & 0xFF) << 24);
	val += ((data[pos+1] & 0xFF) << 16);
	val += ((data[pos+2] & 0xFF) << 8);
	val += (data[pos+3] & 0xFF);

	// The 0xFFFFFFFF mask keeps all 32 bits, so the result is simply the low 32 bits of val.
	return (int)val & 0xFFFFFFFF;
    }

    // ------------------------------------------------------------------------

    public interface Decoder {

	/**
	 * Reports whether this decoder handles the given type enum; findDecoder asks each registered
	 * decoder in turn.
	 */
	public boolean isMyType(int gdpTypeEnum);

	/**
	 * Reads one element starting at pos, the first byte after the type enum, and returns the
	 * element with the number of bytes it used, or null when the switch has no case for the enum.
	 */
	public GDPDecodeResult decodeBytes(int gdpTypeEnum,
					   String name, byte[] data, int pos);
    }



    // ------------------------------------------------------------------------

    public static Decoder findDecoder(int gdpTypeEnum) {

	// Searches elementDecoders in array order and returns the first decoder whose isMyType accepts
	// the enum, so the order of that array settles any enum claimed by more than one decoder. An
	// enum that no decoder accepts yields null, which callers must check before use.
	for (int i=0;i<elementDecoders.length;i++) {
	    if (elementDecoders[i].isMyType(gdpTypeEnum)) {
		return elementDecoders[i];
	    }
	}

	return null;
    }

    /**
     * Reads two bytes big-endian as a value from 0 to 65535. Both bytes are masked so neither
     * sign-extends: FF FE gives 255*256+254 = 65534.
     */
    public static int getUnsigned16(byte[] array, int pos) {

	// turn off sign extension
	int hi = (array[pos] & 0xff);
	int lo = (array[pos+1] & 0xff);

	int value = (hi*256)+lo;

	return value;

    }


    /**
     * Reads two bytes big-endian as a signed 16-bit value in -32768..32767. The high byte keeps
     * its sign, the shift and short cast place it in the top half, and the masked low byte is ORed
     * in: FF FE gives -256 | 254 = -2, returned widened to int.
     */
    public static int getSigned16(byte[] array, int pos) {


	short hi = (short)array[pos];
	short lo = (short)array[pos+1];

	short value = (short)0;
	value = (short)(hi<<8);
	// The low byte must be masked, because an unmasked byte of 0x80 or more would sign-extend and
	// set every high bit of value.
	value |= (short)(lo & 0xff);

	return value;

    }


    /**
     * Reads four bytes big-endian into a long so the full unsigned range 0..4294967295 survives.
     * Only the first byte is masked with the long constant 0xFFL, which moves its shift into long
     * arithmetic; the three lower shifts cannot reach the int sign bit, so FF FF FF FF gives
     * 4294967295.
     */
    public static long getUnsigned32(byte[] data, int pos) {
	long longValue=0;
	longValue = ((data[pos] & 0xFFL)<<24)
	    + ((data[pos+1] & 0xFF)<<16)
	    + ((data[pos+2] & 0xFF)<<8)
	    + (data[pos+3] & 0xFF);
	return longValue;
    }


    // ------------------------------------------------------------------------

    static private class StringDecoder implements Decoder,GDPTableCellElement {  

	/**
	 * The wire form is a one-byte length (0..255) followed by that many bytes, decoded with the
	 * platform default charset, and the result reports 1+length bytes consumed. For example 05 'a'
	 * 'b' 00 00 00 yields text "ab" after customTrim and consumes 6 bytes, and STRING passes the
	 * raw length 5 to GDPString.
	 */
	public GDPDecodeResult decodeBytes(int gdpTypeEnum,
					   String name, byte[] data, int pos) {

	    switch(gdpTypeEnum) {

	    case GDPProtocol.STRING:
		{
		    int length = data[pos++] & 0xFF;
		    String value = new String(data, pos, length);

		    return new GDPDecodeResult(1+length,
					       new GDPString(customTrim(value),
							     length));
		}

	    // C_STRING has the same layout as STRING and differs only in building GDPString with true
	    // instead of the byte length.
	    case GDPProtocol.C_STRING:
		{
		    int length = data[pos++] & 0xFF;
		    String value = new String(data, pos, length);

		    return new GDPDecodeResult(1+length,
					       new GDPString(customTrim(value),
							     true));
		}


	    default:
		return null;
	    }
	}

	/**
	 * Cuts the text at its first NUL character, so a fixed-size field padded with zero bytes loses
	 * the padding; text without a NUL comes back unchanged.
	 */
	private String customTrim(String val) {
	    int pos = val.indexOf((char)0);
	    if (pos<0) {
		// didn't find a NULL char
		return val;
	    } else {
		if (pos==0) {
		    return "";
		} else {
		    return val.substring(0,pos);
		}
	    }
	}

	public boolean isMyType(int gdpTypeEnum) {
	    if ((gdpTypeEnum==GDPProtocol.STRING) ||
		(gdpTypeEnum==GDPProtocol.C_STRING) ||
		(gdpTypeEnum==GDPProtocol.LONG_STRING)) {
		return true;
	    } else {
		return false;
	    }
	}

	/**
	 * The cell form matches the STRING layout, but the text is returned untrimmed, so any zero
	 * padding stays in the value. Any exception while reading, such as a length that runs past the
	 * end of data, makes this method return null instead of throwing.
	 */
	public GDPTableCellResult decodeCellBytes(int gdpTypeEnum,
					    byte[] data, int pos) {

	    try {
		int length = data[pos++] & 0xFF;
		String value = new String(data, pos, length);
		return new GDPTableCellResult(1+length, value);
	    }
	    catch (Exception e){
		String value = new String(data);
		return null;
	    }
	}

    }

    // ------------------------------------------------------------------------

    static private class AlarmDecoder implements Decoder {

	public GDPDecodeResult decodeBytes(int gdpTypeEnum,
					   String name, byte[] data, int pos) {

	    // Layout is a two-byte class, a two-byte state, a one-byte urgency and a one-byte message
	    // length, followed by the message, for 6+length bytes in all. For example 00 03 00 01 02
	    // 02 'h' 'i' decodes to class 3, state 1, urgency 2 and message "hi", and consumes 8
	    // bytes.
	    int classEnum = (data[pos++] & 0xFF)*256;
	    classEnum += data[pos++] & 0xFF;

	    int state = (data[pos++] & 0xFF)*256;
	    state += data[pos++] & 0xFF;

	    int urgency = data[pos++] & 0xFF;

	    int length = data[pos++] & 0xFF;
	    String message = new String(data, pos, length);

	    return new GDPDecodeResult(6+length,
				       new GDPAlarm(classEnum, state, urgency,
						    message));
	}

	public boolean isMyType(int gdpTypeEnum) {
	    if (gdpTypeEnum==GDPProtocol.GDP_ALARM)
		return true;
	    else
		return false;
	}

    }

    // ------------------------------------------------------------------------

    static private class UnsignedIntDecoder implements Decoder,GDPTableCellElement {

	public boolean isMyType(int gdpTypeEnum) {
	    if ((gdpTypeEnum == GDPProtocol.U_INT8) ||
		(gdpTypeEnum == GDPProtocol.C_U_INT8) ||
		(gdpTypeEnum == GDPProtocol.U_INT16) ||
		(gdpTypeEnum == GDPProtocol.U_INT32) ||
		(gdpTypeEnum == GDPProtocol.C_U_INT16) ||
		(gdpTypeEnum == GDPProtocol.C_U_INT32)) {
		return true;
	    } else {
		return false;
	    }
	}

	/**
	 * Each width reads its bytes big-endian and reports 1, 2 or 4 bytes consumed. The C_ variants
	 * pass true as the last constructor argument where the plain ones pass false, except
	 * C_U_INT16, which goes through its own factory. U_INT32 uses getUnsigned32, so values above
	 * 2147483647 stay positive.
	 */
	public GDPDecodeResult decodeBytes(int gdpTypeEnum,
					   String name, byte[] data, int pos) {

	    switch (gdpTypeEnum) {
	    case GDPProtocol.U_INT8:
		// byte
		return new GDPDecodeResult(1,
					   new GDPUnsignedInt((data[pos] & 0xFF),
							      1,
							      gdpTypeEnum,
							      false));

	    case GDPProtocol.C_U_INT8:
		return new GDPDecodeResult(1,
					   new GDPUnsignedInt((data[pos] & 0xFF),
							      1,
							      gdpTypeEnum,
							      true));

	    case GDPProtocol.U_INT16:
		{
		    int val = GDPDecoder.getUnsigned16(data, pos);
		    return new GDPDecodeResult(2,
					       new GDPUnsignedInt(val,
								  2,
								  gdpTypeEnum,
								  false));
		}

	    case GDPProtocol.C_U_INT16:
		{
		    int val = GDPDecoder.getUnsigned16(data, pos);
		    return new GDPDecodeResult(2,
					       GDPUnsignedInt.C_U_INT16Factory(val));
		}

	    case GDPProtocol.U_INT32:
		// long
		return new GDPDecodeResult(4,
					   new GDPUnsignedInt(GDPDecoder.getUnsigned32(data, pos),
							      4,
							      gdpTypeEnum,
							      false));

	    case GDPProtocol.C_U_INT32:
		return new GDPDecodeResult(4,
					   new GDPUnsignedInt(GDPDecoder.getUnsigned32(data, pos),
							      4,
							      gdpTypeEnum,
							      true));
	    default:
	    }
	    return null;
	}

	/**
	 * Cell values are boxed by width. The 8- and 16-bit values fit an Integer, while 32-bit values
	 * are built in long arithmetic and returned as a Long, so 80 00 00 00 reads as 2147483648 and
	 * not as a negative number. Plain and C_ variants share one layout here.
	 */
	public GDPTableCellResult decodeCellBytes(int gdpTypeEnum,
					    byte[] data, int pos) {
	    int value=0;

	    switch (gdpTypeEnum) {

	    case GDPProtocol.U_INT8:
	    case GDPProtocol.C_U_INT8:
		// byte
		value = (data[pos] & 0xFF);
		return new GDPTableCellResult(1, new Integer(value));

	    case GDPProtocol.U_INT16:
	    case GDPProtocol.C_U_INT16:
		value = (data[pos] & 0xFF)*256 + (data[pos+1] & 0xFF);
		return new GDPTableCellResult(2, new Integer(value));

	    case GDPProtocol.U_INT32:
	    case GDPProtocol.C_U_INT32:
		// long
		long longValue=0;
		longValue = ((data[pos] & 0xFFL)<<24)
		    + ((data[pos+1] & 0xFF)<<16)
		    + ((data[pos+2] & 0xFF)<<8)
		    + (data[pos+3] & 0xFF);
		return new GDPTableCellResult(4, new Long(longValue));

	    default:
		return null;
	    }
	}

    }


    // ------------------------------------------------------------------------

    static private class FixedPointDecoder implements Decoder,GDPTableCellElement {
	/**
	 * Every variant is an integer part followed by one fraction byte, so the 8-bit forms consume 2
	 * bytes and the 16-bit forms 3. Signed forms take the integer part sign-extended (byte FE is
	 * -2, or getSigned16), and unsigned forms mask it (FE is 254, or getUnsigned16). In all eight
	 * cases the fraction byte is passed unmasked, so bytes 0x80 and above arrive as negative
	 * numbers.
	 */
	public GDPDecodeResult decodeBytes(int gdpTypeEnum,
					   String name, byte[] data, int pos) {

	    switch (gdpTypeEnum) {

	    case GDPProtocol.FIXED_POINT8:
		{
		    // byte
		    int iValue = data[pos++];
		    int fValue = data[pos];
		    return new GDPDecodeResult(2,
					       GDPFixedPoint.FIXED_POINT8_Factory(iValue,fValue));
		}


	    case GDPProtocol.C_FIXED_POINT8:
		{
		    int iValue = data[pos++];
		    int fValue = data[pos];
		    return new GDPDecodeResult(2,
					       GDPFixedPoint.C_FIXED_POINT8_Factory(iValue,fValue));
		}

	    case GDPProtocol.FIXED_POINT16:
		{
		    int iValue = GDPDecoder.getSigned16(data,pos);
		    int fValue = data[pos+2];
		    return new GDPDecodeResult(3,
					       GDPFixedPoint.FIXED_POINT16_Factory(iValue,fValue));
		}

	    case GDPProtocol.C_FIXED_POINT16:
		{
		    int iValue = GDPDecoder.getSigned16(data,pos);
		    int fValue = data[pos+2];
		    return new GDPDecodeResult(3,
					       GDPFixedPoint.C_FIXED_POINT16_Factory(iValue,fValue));
		}

	    case GDPProtocol.U_FIXED_POINT8:
		{
		    // byte
		    int iValue = (data[pos++] & 0xFF);
		    int fValue = data[pos];
		    return new GDPDecodeResult(2,
					       GDPFixedPoint.U_FIXED_POINT8_Factory(iValue,fValue));
		}

	    case GDPProtocol.C_U_FIXED_POINT8:
		{
		    // byte
		    int iValue = (data[pos++] & 0xFF);
		    int fValue = data[pos];
		    return new GDPDecodeResult(2,
					       GDPFixedPoint.C_U_FIXED_POINT8_Factory(iValue,fValue));
		}

	    case GDPProtocol.U_FIXED_POINT16:
		{
		    int iValue = GDPDecoder.getUnsigned16(data,pos);
		    int fValue = data[pos+2];
		    return new GDPDecodeResult(3,
					       GDPFixedPoint.U_FIXED_POINT16_Factory(iValue,fValue));
		}

	    case GDPProtocol.C_U_FIXED_POINT16:
		{
		    int iValue = GDPDecoder.getUnsigned16(data,pos);
		    int fValue = data[pos+2];
		    return new GDPDecodeResult(3,
					       GDPFixedPoint.C_U_FIXED_POINT16_Factory(iValue,fValue));
		}

	    default:
	    }
	    return null;
	}

	public boolean isMyType(int gdpTypeEnum) {
	    if ((gdpTypeEnum == GDPProtocol.FIXED_POINT8) ||
		(gdpTypeEnum == GDPProtocol.FIXED_POINT16) ||
		(gdpTypeEnum == GDPProtocol.C_FIXED_POINT8) ||
		(gdpTypeEnum == GDPProtocol.C_FIXED_POINT16) ||
		(gdpTypeEnum == GDPProtocol.U_FIXED_POINT8) ||
		(gdpTypeEnum == GDPProtocol.U_FIXED_POINT16) ||
		(gdpTypeEnum == GDPProtocol.C_U_FIXED_POINT8) ||
		(gdpTypeEnum == GDPProtocol.C_U_FIXED_POINT16) ) {
		return true;
	    } else {
		return false;
	    }
	}

	/**
	 * Adds the fraction byte to the integer part as hundredths: 3 and 25 give 3.25, while -2 and
	 * 50 give -1.5, because the fraction is always added.
	 */
	private Float intsToFloat(int iValue, int fValue) {
	    float val = iValue + ((float)fValue)/100;
	    return new Float(val);
	}

	/**
	 * The cell form uses the same byte layout and byte counts as decodeBytes but returns a Float
	 * built by intsToFloat. Here the unsigned variants mask the fraction byte, so a fraction byte
	 * C8 counts as 200 hundredths and adds 2.0.
	 */
	public GDPTableCellResult decodeCellBytes(int gdpTypeEnum,
					    byte[] data, int pos) {
	    switch (gdpTypeEnum) {

	    case GDPProtocol.FIXED_POINT8:
		{
		    // byte
		    int iValue = data[pos++];
		    int fValue = data[pos];
		    return new GDPTableCellResult(2, intsToFloat(iValue,fValue));
		}


	    case GDPProtocol.C_FIXED_POINT8:
		{
		    int iValue = data[pos++];
		    int fValue = data[pos];
		    return new GDPTableCellResult(2, intsToFloat(iValue,fValue));
		}

	    case GDPProtocol.FIXED_POINT16:
		{
		    int iValue = GDPDecoder.getSigned16(data,pos);
		    int fValue = data[pos+2];
		    return new GDPTableCellResult(3, intsToFloat(iValue,fValue));
		}

	    case GDPProtocol.C_FIXED_POINT16:
		{
		    int iValue = GDPDecoder.getSigned16(data,pos);
		    int fValue = data[pos+2];
		    return new GDPTableCellResult(3, intsToFloat(iValue,fValue));
		}

	    case GDPProtocol.U_FIXED_POINT8:
		{
		    // byte
		    int iValue = (data[pos++] & 0xFF);
		    int fValue = (data[pos] & 0xFF);
		    return new GDPTableCellResult(2, intsToFloat(iValue,fValue));
		}

	    case GDPProtocol.C_U_FIXED_POINT8:
		{
		    // byte
		    int iValue = (data[pos++] & 0xFF);
		    int fValue = (data[pos] & 0xFF);
		    return new GDPTableCellResult(2, intsToFloat(iValue,fValue));
		}

	    case GDPProtocol.U_FIXED_POINT16:
		{
		    int iValue = GDPDecoder.getUnsigned16(data,pos);
		    int fValue = (data[pos+2] & 0xFF);
		    return new GDPTableCellResult(3, intsToFloat(iValue,fValue));
		}

	    case GDPProtocol.C_U_FIXED_POINT16:
		{
		    int iValue = GDPDecoder.getUnsigned16(data,pos);
		    int fValue = (data[pos+2] & 0xFF);
		    return new GDPTableCellResult(3, intsToFloat(iValue,fValue));
		}

	    default:
	    }
	    return null;
	}

    }

    // ------------------------------------------------------------------------

    static private class RangedFixedPointDecoder implements Decoder,GDPTableCellElement {

	public boolean isMyType(int gdpTypeEnum) {
	    if ((gdpTypeEnum == GDPProtocol.R_FIXED_POINT8) ||
		(gdpTypeEnum == GDPProtocol.R_FIXED_POINT16) ||
		(gdpTypeEnum == GDPProtocol.R_U_FIXED_POINT8) ||
		(gdpTypeEnum == GDPProtocol.R_U_FIXED_POINT16)) {
		return true;
	    } else {
		return false;
	    }
	}

	/**
	 * Reads an integer part of numBytes bytes, signed or unsigned according to the flag, and the
	 * fraction byte directly after it. The caller must advance pos by numBytes+1 to reach the next
	 * field. The fraction byte is taken sign-extended in both modes.
	 */
	private FixedPoint getFixedPoint(byte[] data, int pos,
					 int numBytes, boolean signed) {
	    int iValue;
	    if (signed) {
		if (numBytes==1) {
		    iValue = data[pos];
		} else {
		    iValue = GDPDecoder.getSigned16(data, pos);
		}
	    } else {
		if (numBytes==1) {
		    iValue = (data[pos] & 0xFF);
		} else {
		    iValue = GDPDecoder.getUnsigned16(data, pos);
		}
	    }
	    // the fraction byte follows the integer part
	    int fValue = data[pos+numBytes];

	    return new FixedPoint(iValue, fValue);
	}

	/**
	 * Layout is min, max, a one-byte step in hundredths, then the current value, where min, max
	 * and value each take numBytes+1 bytes. The total is 3*(numBytes+1)+1 = numBytes*3+4, which is
	 * 7 bytes for the 8-bit forms and 10 for the 16-bit forms.
	 */
	public GDPDecodeResult decodeBytes(int gdpTypeEnum,
					   String name, byte[] data, int pos) {
	    boolean signed=false;
	    int numBytes=1;

	    // The R_ forms without U are signed, and the 16 forms use a two-byte integer part.
	    if ((gdpTypeEnum==GDPProtocol.R_FIXED_POINT16) ||
		(gdpTypeEnum==GDPProtocol.R_FIXED_POINT8)) {
		signed=true;
	    }

	    if ((gdpTypeEnum==GDPProtocol.R_FIXED_POINT16) ||
		(gdpTypeEnum==GDPProtocol.R_U_FIXED_POINT16)) {
		numBytes=2;
	    }

	    double min = getFixedPoint(data, pos,
				       numBytes, signed).doubleValue();

	    pos+=numBytes+1;
	    double max = getFixedPoint(data, pos,
				       numBytes, signed).doubleValue();

	    pos+=numBytes+1;
	    int stepInt = data[pos++] & 0xFF;
	    // The step byte is masked, so the step size ranges from 0.00 to 2.55; a byte of 25 gives
	    // 0.25.
	    double stepSize = ((double)stepInt)/100.0;

	    FixedPoint value = getFixedPoint(data, pos,
					     numBytes, signed);

 	    return new GDPDecodeResult(numBytes*3+4,
 				       GDPFixedPoint.RangedFixedPointFactory(gdpTypeEnum, value,
									     min,max,stepSize));
	}

	/**
	 * A table cell carries only the value, without min, max or step, so it consumes numBytes+1
	 * bytes and is returned as a Double.
	 */
	public GDPTableCellResult decodeCellBytes(int gdpTypeEnum,
					    byte[] data, int pos) {
	    boolean signed=false;
	    int numBytes=1;

	    if ((gdpTypeEnum==GDPProtocol.R_FIXED_POINT16) ||
		(gdpTypeEnum==GDPProtocol.R_FIXED_POINT8)) {
		signed=true;
	    }

	    if ((gdpTypeEnum==GDPProtocol.R_FIXED_POINT16) ||
		(gdpTypeEnum==GDPProtocol.R_U_FIXED_POINT16)) {
		numBytes=2;
	    }

	    double val = getFixedPoint(data, pos,
				       numBytes, signed).doubleValue();


	    return new GDPTableCellResult(numBytes+1, new Double(val));
	}

    }

    // ------------------------------------------------------------------------

    static private class SignedIntDecoder implements Decoder,GDPTableCellElement {

	/**
	 * INT8 relies on byte-to-int widening for sign extension (FF gives -1), INT16 on getSigned16
	 * and INT32 on decode32, consuming 1, 2 and 4 bytes respectively.
	 */
	public GDPDecodeResult decodeBytes(int gdpTypeEnum,
					   String name, byte[] data, int pos) {

	    int val;

	    switch(gdpTypeEnum) {

	    case GDPProtocol.INT8:
		//byte
		return new GDPDecodeResult(1,
					   new GDPInt(data[pos],
						      1,
						      gdpTypeEnum));

	    case GDPProtocol.INT16:
		//short
		val = GDPDecoder.getSigned16(data, pos);
		return new GDPDecodeResult(2,
					   new GDPInt(val,
						      2,
						      gdpTypeEnum));

	    case GDPProtocol.INT32:
		//int
		val = GDPDecoder.decode32(data, pos);
		return new GDPDecodeResult(4,
					   new GDPInt(val,
						      4,
						      gdpTypeEnum));

	    default:
	    }
	    return null;
	}

	public boolean isMyType(int gdpTypeEnum) {
	    if ((gdpTypeEnum == GDPProtocol.INT8) ||
		(gdpTypeEnum == GDPProtocol.INT32) ||
		(gdpTypeEnum == GDPProtocol.INT16)) {
		return true;
	    } else {
		return false;
	    }
	}

	/**
	 * Cell values use the same readings as decodeBytes and are all boxed as Integer, which fits
	 * every width because decode32 already returns an int.
	 */
	public GDPTableCellResult decodeCellBytes(int gdpTypeEnum,
					    byte[] data, int pos) {
	    int value=0;

	    switch (gdpTypeEnum) {

	    case GDPProtocol.INT8:
		// byte
		value = (data[pos]);
		return new GDPTableCellResult(1, new Integer(value));

	    case GDPProtocol.INT16:
		value = GDPDecoder.getSigned16(data,pos);
		return new GDPTableCellResult(2, new Integer(value));

	    case GDPProtocol.INT32:
		value = GDPDecoder.decode32(data,pos);
		return new GDPTableCellResult(4, new Integer(value));

	    default:
		return null;
	    }
	}


    }

    // ------------------------------------------------------------------------

    static private class RangedSignedIntDecoder implements Decoder,GDPTableCellElement {

	/**
	 * R_INT8 is three signed bytes, min, max and value, for 3 bytes; R_INT16 is three signed
	 * 16-bit fields in the same order, for 6 bytes. For example, R_INT16 bytes FF 9C 00 64 00 0A
	 * give min -100, max 100 and value 10. GDPRangedInt takes the value first, with min and max
	 * after the width.
	 */
	public GDPDecodeResult decodeBytes(int gdpTypeEnum,
					   String name, byte[] data, int pos) {

	    switch(gdpTypeEnum) {

	    case GDPProtocol.R_INT8:
		//byte
		{
		    int min = data[pos++];
		    int max = data[pos++];
		    int value = data[pos];
		    return new GDPDecodeResult(3,
					       new GDPRangedInt(data[pos],
								1,
								min, max,
								gdpTypeEnum));
		}

	    case GDPProtocol.R_INT16:
		//short
		{
		    int min = GDPDecoder.getSigned16(data, pos);
		    pos+=2;
		    int max = GDPDecoder.getSigned16(data, pos);
		    pos+=2;
		    int value = GDPDecoder.getSigned16(data, pos);
		    return new GDPDecodeResult(6,
					       new GDPRangedInt(value,
								2,
								min, max,
								gdpTypeEnum));
		}

	    case GDPProtocol.R_INT32:
	    default:
	    }

	    return null;

	}

	public boolean isMyType(int gdpTypeEnum) {
	    if ((gdpTypeEnum == GDPProtocol.R_INT8) ||
		(gdpTypeEnum == GDPProtocol.R_INT16) ||
		(gdpTypeEnum == GDPProtocol.R_INT32)) {
		return true;
	    } else {
		return false;
	    }
	}

	/**
	 * A cell holds only the value, with no bounds, so it uses 1 or 2 bytes.
	 */
	public GDPTableCellResult decodeCellBytes(int gdpTypeEnum,
					    byte[] data, int pos) {
	    int value=0;

	    switch (gdpTypeEnum) {

	    case GDPProtocol.R_INT8:
		// byte
		value = (data[pos]);
		return new GDPTableCellResult(1, new Integer(value));

	    case GDPProtocol.R_INT16:
		value = GDPDecoder.getSigned16(data,pos);
		return new GDPTableCellResult(2, new Integer(value));

	    case GDPProtocol.R_INT32:
	    default:
		return null;
	    }
	}


    }

    // ------------------------------------------------------------------------

    static private class RangedUnsignedIntDecoder implements Decoder,GDPTableCellElement {

	/**
	 * Same layout as the signed ranged forms, but every field is masked unsigned: R_U_INT16 bytes
	 * 00 00 03 E8 01 F4 give min 0, max 1000 and value 500 over 6 bytes. GDPRUInt takes min and
	 * max before the value, the reverse of GDPRangedInt's argument order.
	 */
	public GDPDecodeResult decodeBytes(int gdpTypeEnum,
					   String name, byte[] data, int pos) {

	    switch(gdpTypeEnum) {

	    case GDPProtocol.R_U_INT8:
		//byte
		{
		    int min = data[pos++] & 0xFF;
		    int max = data[pos++] & 0xFF;
		    int value = data[pos] & 0xFF;

		    return new GDPDecodeResult(3,
					       new GDPRUInt(min, max, value,
							    1,
							    gdpTypeEnum));
		}

	    case GDPProtocol.R_U_INT16:
		//short
		{
		    int min;
		    int max;
		    int value;
		    min = (data[pos] & 0xFF)*256 + (data[pos+1] & 0xFF);
		    pos+=2;
		    max = (data[pos] & 0xFF)*256 + (data[pos+1] & 0xFF);
		    pos+=2;
		    value = (data[pos] & 0xFF)*256 + (data[pos+1] & 0xFF);

		    return new GDPDecodeResult(6,
					       new GDPRUInt(min, max, value,
							    2,
							    gdpTypeEnum));
		}

	    case GDPProtocol.R_U_INT32:
	    default:
	    }

	    return null;

	}

	public boolean isMyType(int gdpTypeEnum) {
	    if ((gdpTypeEnum == GDPProtocol.R_U_INT8) ||
		(gdpTypeEnum == GDPProtocol.R_U_INT16) ||
		(gdpTypeEnum == GDPProtocol.R_U_INT32)) {
		return true;
	    } else {
		return false;
	    }
	}

	/**
	 * Only the single value byte of R_U_INT8 is read as a cell; every other enum ends at the null
	 * below.
	 */
	public GDPTableCellResult decodeCellBytes(int gdpTypeEnum,
					    byte[] data, int pos) {

	    switch (gdpTypeEnum) {
	    case GDPProtocol.R_U_INT8:
		// byte
		{
		    int value = (data[pos] & 0xFF);
		    return new GDPTableCellResult(1, new Integer(value));
		}
	    case GDPProtocol.R_U_INT16:
		// short
		// we aren't using this as a table cell element yet...
	    case GDPProtocol.R_U_INT32:
	    default:

	    }

	    return null;
	}


    }

    // ------------------------------------------------------------------------

    static private class BooleanDecoder implements Decoder,GDPTableCellElement {

	/**
	 * Any nonzero byte counts as true, so 01 and FF both decode to true. C_BOOL goes through its
	 * own factory, and both forms consume one byte.
	 */
	public GDPDecodeResult decodeBytes(int gdpTypeEnum,
					   String name, byte[] data, int pos) {

	    switch(gdpTypeEnum) {

	    case GDPProtocol.BOOL:
		//byte
		return new GDPDecodeResult(1,
					   new GDPBoolean(data[pos] != 0));

	    case GDPProtocol.C_BOOL:
		//byte
		return new GDPDecodeResult(1,
					   GDPBoolean.create_C_BOOL(data[pos] != 0));

	    default:
	    }
	    return null;
	}

	public boolean isMyType(int gdpTypeEnum) {
	    if ((gdpTypeEnum == GDPProtocol.BOOL) ||
		(gdpTypeEnum == GDPProtocol.C_BOOL)) {
		return true;
	    } else {
		return false;
	    }
	}

	/**
	 * The cell path ignores the type enum and reads one byte as a Boolean for either form.
	 */
	public GDPTableCellResult decodeCellBytes(int gdpTypeEnum,
					    byte[] data, int pos) {

	    return new GDPTableCellResult(1, new Boolean(data[pos] != 0));
	}


    }


    // ------------------------------------------------------------------------

    static private class MaskDecoder implements Decoder,GDPTableCellElement {

	/**
	 * The 8-, 16- and 32-bit widths consume 1, 2 and 4 bytes, and the boolean passed to GDPMask is
	 * true for the MULTI forms and false for the SINGLE forms. The 32-bit forms read through
	 * decode32, so a mask with the top bit set, such as 80 00 00 00, is held as the negative int
	 * -2147483648.
	 */
	public GDPDecodeResult decodeBytes(int gdpTypeEnum,
					   String name, byte[] data, int pos) {

	    int value;

	    switch(gdpTypeEnum) {

	    case GDPProtocol.SINGLE_MASK_8:
		{
		    value = (data[pos] & 0xFF);
		    return new GDPDecodeResult(1,
					       new GDPMask(8,
							   false,
							   value,
							   gdpTypeEnum));
		}
	    case GDPProtocol.MULTI_MASK_8:
		{
		    value = (data[pos] & 0xFF);
		    return new GDPDecodeResult(1,
					       new GDPMask(8,
							   true,
							   value,
							   gdpTypeEnum));
		}
	    case GDPProtocol.SINGLE_MASK_16:
		{
		    value = GDPDecoder.getUnsigned16(data,pos);
		    return new GDPDecodeResult(2,
					       new GDPMask(16,
							   false,
							   value,
							   gdpTypeEnum));
		}
	    case GDPProtocol.MULTI_MASK_16:
		{
		    value = GDPDecoder.getUnsigned16(data,pos);
		    return new GDPDecodeResult(2,
					       new GDPMask(16,
							   true,
							   value,
							   gdpTypeEnum));
		}
	    case GDPProtocol.SINGLE_MASK_32:
		{
		    value = GDPDecoder.decode32(data,pos);
		    return new GDPDecodeResult(4,
					       new GDPMask(32,
							   false,
							   value,
							   gdpTypeEnum));
		}
	    case GDPProtocol.MULTI_MASK_32:
		{
		    value = GDPDecoder.decode32(data,pos);
		    return new GDPDecodeResult(4,
					       new GDPMask(32,
							   true,
							   value,
							   gdpTypeEnum));
		}
	    default:
	    }
	    return null;
	}

	/**
	 * Accepts a numeric range of enums, not a list, so it depends on the six mask constants being
	 * numbered contiguously from SINGLE_MASK_8 to MULTI_MASK_32. Any other enum numbered inside
	 * that range is claimed here as well.
	 */
	public boolean isMyType(int gdpTypeEnum) {
	    if ((gdpTypeEnum >= GDPProtocol.SINGLE_MASK_8) &&
		(gdpTypeEnum <= GDPProtocol.MULTI_MASK_32)){
		return true;
	    } else {
		return false;
	    }
	}

	/**
	 * Cell masks use the same widths and readings as decodeBytes and return the raw bits as an
	 * Integer.
	 */
	public GDPTableCellResult decodeCellBytes(int gdpTypeEnum,
					    byte[] data, int pos) {
	    int value;

	    switch (gdpTypeEnum) {

	    case GDPProtocol.SINGLE_MASK_8:
	    case GDPProtocol.MULTI_MASK_8:
		// byte
		{
		    value = (data[pos] & 0xFF);
		    return new GDPTableCellResult(1, new Integer(value));
		}
	    case GDPProtocol.SINGLE_MASK_16:
	    case GDPProtocol.MULTI_MASK_16:
		{
		    value = GDPDecoder.getUnsigned16(data,pos);
		    return new GDPTableCellResult(2, new Integer(value));
		}
	    case GDPProtocol.SINGLE_MASK_32:
	    case GDPProtocol.MULTI_MASK_32:
		{
		    value = GDPDecoder.decode32(data,pos);
		    return new GDPTableCellResult(4, new Integer(value));
		}
	    default:
	    }
	    return null;
	}


    }


    // ------------------------------------------------------------------------

    static private class RadioGroupDecoder implements Decoder {

	/**
	 * Layout is a count byte, that many length-prefixed option names, then one byte holding the
	 * selected index, and the byte count is measured as pos minus its start. For example 02 01 'a'
	 * 02 'b' 'c' 01 gives options "a" and "bc", selected index 1, and 7 bytes. The selected index
	 * is not checked against the option count.
	 */
	public GDPDecodeResult decodeBytes(int gdpTypeEnum,
					   String name, byte[] data, int pos) {

	    int initialPos=pos;
	    // first byte is the number of the options;
	    int numOptions = data[pos++] & 0xFF;

	    String[] options = new String[numOptions];

	    // the option names come next.
	    for (int i=0;i<numOptions; i++) {
		int length = data[pos++] & 0xFF;
		// Each name is a length byte followed by that many bytes, and pos moves past the text so
		// the next length byte is read in turn.
		options[i] = new String(data, pos, length);
		pos+=length;
	    }

	    // the selected option
	    int selected = data[pos++] & 0xff;

	    return new GDPDecodeResult((pos-initialPos), new GDPRadioGroup(options, selected));
	}

	public boolean isMyType(int gdpTypeEnum) {
	    if (gdpTypeEnum==GDPProtocol.RADIO_GROUP)
		return true;
	    else
		return false;
	}

    }



    // ------------------------------------------------------------------------

    static private class StringListDecoder implements Decoder,GDPTableCellElement {

	/**
	 * Uses the same wire layout as RadioGroupDecoder: a count, length-prefixed names, then the
	 * selected index byte.
	 */
	public GDPDecodeResult decodeBytes(int gdpTypeEnum,
					   String name, byte[] data, int pos) {

	    int initialPos=pos;
	    // first byte is the number of the options;
	    int numOptions = data[pos++] & 0xFF;

	    String[] options = new String[numOptions];

	    // the option names come next.
	    for (int i=0;i<numOptions; i++) {
		int length = data[pos++] & 0xFF;
		options[i] = new String(data, pos, length);
		pos+=length;
	    }

	    // the selected option
	    int selected = data[pos++] & 0xff;


	    // Only C_STRING_LIST marks the list constant through setConstant(true); STRING_LIST passes
	    // false.
	    boolean isConstant =
	    	(gdpTypeEnum==GDPProtocol.C_STRING_LIST);

	    GDPStringList el
		= new GDPStringList(options, selected);

	    el.setConstant(isConstant);

	    return new GDPDecodeResult((pos-initialPos), el);

	}

	public boolean isMyType(int gdpTypeEnum) {
	    if ((gdpTypeEnum==GDPProtocol.STRING_LIST) ||
		(gdpTypeEnum==GDPProtocol.C_STRING_LIST)) {
		return true;
	    } else {
		return false;
	    }
	}

	/**
	 * A cell carries just the selected index byte, returned as an Integer; the option names come
	 * from the column's template element, which TableDecoder decoded earlier in full form.
	 */
	public GDPTableCellResult decodeCellBytes(int gdpTypeEnum,
					    byte[] data, int pos) {
	    int value = (data[pos] & 0xFF);
	    return new GDPTableCellResult(1, new Integer(value));
	}


    }




    // ------------------------------------------------------------------------

    static private class MarkupDecoder implements Decoder {
	public GDPDecodeResult decodeBytes(int gdpTypeEnum,
					   String name, byte[] data, int pos) {

	    switch(gdpTypeEnum) {
	    case GDPProtocol.HEADING:
		{
		    // A heading is a length byte followed by its text, for 1+length bytes.
		    int length = data[pos++] & 0xFF;
		    String heading = new String(data, pos, length);
		    return new GDPDecodeResult((1+length),
					       new GDPMarkup.Heading(heading));
		}

	    case GDPProtocol.HORIZ_RULE:
		// a heading follows only as a null character plus the heading enum,
		// otherwise this is a horizontal rule
		if ((pos < data.length) &&
		    (data[pos] == 0) &&
		    (data[pos+1] == GDPProtocol.HEADING)) {
		    // The consumed count is 3+length: the zero, the HEADING enum, the length byte and the
		    // text. For example 00, HEADING, 02 'o' 'k' gives heading "ok" and 5 bytes.
		    pos+=2; // skip over the null and heading enum
		    int length = data[pos++] & 0xFF;
		    String heading = new String(data, pos, length);
		    return new GDPDecodeResult((3+length),
					       new GDPMarkup.Heading(heading));
		}
		// A plain rule carries no payload, so nothing past the enum is consumed.
		return new GDPDecodeResult(0, new GDPMarkup.HorizontalRule());

	    case GDPProtocol.GROUP_START:
		{
		    // Group markers carry a two-byte big-endian group enum (01 02 gives 258) and consume 2
		    // bytes; GROUP_END uses the same form.
		    int groupEnum = (data[pos++] & 0xFF)*256;
		    groupEnum += ((data[pos++] & 0xFF));
		    return new GDPDecodeResult(2, new GDPMarkup.StartGroup(groupEnum));
		}

	    case GDPProtocol.GROUP_END:
		{
		    int groupEnum = (data[pos++] & 0xFF)*256;
		    groupEnum += ((data[pos++] & 0xFF));
		    return new GDPDecodeResult(2, new GDPMarkup.EndGroup(groupEnum));
		}

	    case GDPProtocol.PAGE:
		{
		    // Pages use the count-then-length-prefixed-names layout, without a trailing selected
		    // index byte.
		    int initialPos=pos;
		    // first byte is the number of pages;
		    int localNumPages = data[pos++] & 0xFF;

		    String[] localPageNames = new String[localNumPages];

		    // the page names come next.
		    for (int i=0;i<localNumPages; i++) {
			int length = data[pos++] & 0xFF;
			localPageNames[i] = new String(data, pos, length);
			pos+=length;
		    }

		    return new GDPDecodeResult((pos-initialPos),
					       new GDPMarkup.Page(localPageNames));
		}

	    default:
	    }

	    return null;
	}

	public boolean isMyType(int gdpTypeEnum) {
	    if ((gdpTypeEnum == GDPProtocol.HORIZ_RULE) ||
		(gdpTypeEnum == GDPProtocol.HEADING) ||
		(gdpTypeEnum == GDPProtocol.PAGE) ||
		(gdpTypeEnum == GDPProtocol.GROUP_START) ||
		(gdpTypeEnum == GDPProtocol.GROUP_END)) {
		return true;
	    } else {
		return false;
	    }
	}
    }

    // ------------------------------------------------------------------------

    static private class TableDecoder implements Decoder {

	/**
	 * Layout: for RESIZABLE_TABLE a two-byte maximum row count, then a two-byte row count, a
	 * one-byte column count and the column headers, then one type byte plus a full template
	 * element for each data column, and finally the cell values row by row.
	 */
	public GDPDecodeResult decodeBytes(int gdpTypeEnum,
					   String name, byte[] data, int pos) {
	    boolean resizable;

	    if (gdpTypeEnum==GDPProtocol.TABLE) {
		resizable=false;
	    } else if (gdpTypeEnum ==GDPProtocol.RESIZABLE_TABLE) {
		resizable = true;
	    } else {
		return null;
	    }

	    int initialPos = pos;


	    // Fixed tables keep -1 here and skip the two bytes, since only GDPResizeableTable is given
	    // maxRows.
	    int maxRows=-1;
	    if (resizable) {
		maxRows = (data[pos++] & 0xFF)*256;
		maxRows+=(data[pos++] & 0xFF);
	    }


	    int numRows = (data[pos++] & 0xFF)*256;
	    numRows+=(data[pos++] & 0xFF);
	    int numCols = (data[pos++] & 0xFF);

	    // The wire count includes one extra header, so there is one data column fewer: a count
	    // byte of 3 means two data columns but three header strings read below. A count of 0 makes
	    // numCols -1, and the array allocation then throws NegativeArraySizeException.
	    numCols--;

	    // The per-column cell decoders and type enums are filled in the column loop and reused for
	    // every row.
	    GDPTableCellElement[] decoders = new GDPTableCellElement[numCols];
	    GDPDataElement[] defaultRowElements = new GDPDataElement[numCols];


	    // Elements are indexed column first, then row, as in elements[i][j] below.
	    GDPDataElement[][] elements = new GDPDataElement[numCols][numRows];
	    int[] typeEnums = new int[numCols];
	    String[] columnHeaders = new String[numCols+1];

	    for (int i=0; i<(numCols+1); i++) {
		// The header length byte is read signed, so a length of 128 or more comes out negative and
		// makes the String constructor throw.
		int length = data[pos++];
		columnHeaders[i] = new String(data, pos, length);
		pos+=length;
	    }

	    GDPTable table;

	    if (resizable) {
		table =
		    new GDPResizeableTable(maxRows,
					   numRows,numCols,
					   columnHeaders);
	    } else {
		table =
		    new GDPTable(numRows,numCols,columnHeaders);
	    }


	    DebugLog.addMessage("GDPTABLE: numRows=" +
			       numRows + ", numCols="+ numCols);

	    String[] headerNames = new String[numCols+1];

	    String[] headerLabels = new String[numCols+1];

	    String[] headerValues = new String[numCols+1];

	    // For each data column, the loop reads its type byte, picks the decoder with findDecoder,
	    // decodes a full element in that type's decodeBytes form as the column template, and
	    // clones it once per row. The cast requires the column's decoder to implement
	    // GDPTableCellElement, so alarm, radio group, markup or table types as columns throw
	    // ClassCastException.
	    for(int i=0; i<numCols; i++) {
		int newTypeEnum = data[pos++] & 0xFF;
		DebugLog.addMessage("COLUMN " + i + " name: " + columnHeaders[i] +
				   ", type=" + newTypeEnum);
		Decoder decoder =   GDPDecoder.findDecoder(newTypeEnum);
		decoders[i] = ((GDPTableCellElement)decoder);
		typeEnums[i] = newTypeEnum;

		GDPDecodeResult result
		    = decoder.decodeBytes(newTypeEnum,
					  name, data, pos);

		// A null result means no template element can be built for the column, so decoding stops
		// with IllegalArgumentException.
		if (result==null) {
		   DebugLog.addMessage("Table Cell Decoder result == null, typeEnum: " + newTypeEnum);
		   throw new IllegalArgumentException("GDP table column type not handled: " + newTypeEnum);
		}
		defaultRowElements[i]=(GDPDataElement)(result.getDataElement());

		// Moving pos past the template makes the next column's type byte, or the first cell value,
		// the next thing read.
		pos+=result.getNumBytes();
		for (int j=0; j<numRows; j++) {
		    // Each row gets its own clone bound to its row and column, so later setValue calls
		    // change one cell only. A CloneNotSupportedException is only logged, which leaves that
		    // slot null.
		    try {
			GDPDataElement element  =
			    (GDPDataElement)(result.getDataElement().createClone());

			element.setContainingTable(table, j, i);
			elements[i][j]=element;
		    } catch (CloneNotSupportedException e2) {
			DebugLog.addMessage("can't clone this geezer");
		    }
		}
	    }

	    // The template elements themselves become the table's default row.
	    table.setDefaultRowElements(defaultRowElements);

	    // Cell values follow in row-major order, each in its type's decodeCellBytes form, so a 2x2
	    // table reads row 0 col 0, row 0 col 1, row 1 col 0, then row 1 col 1.
	    for (int row=0; row<numRows; row++) {
		for (int col=0; col<numCols; col++) {

		    GDPTableCellResult result
			= decoders[col].decodeCellBytes(typeEnums[col],
						   data, pos);
		    elements[col][row].setValue(result.getValue(), false);
					
		    // For a non-constant string column, the maximum length of the row-0 clone is copied to
		    // the default row element. That element's value becomes a string of that many NUL
		    // characters, because a new char array starts zero-filled.
		    if ((row==0) && decoders[col] instanceof StringDecoder) {

			GDPString gstr = (GDPString)elements[col][row];


			if (!gstr.isConstant()) {

			    int maxLen = gstr.getMaxLength();

			    char[] chars = new char[maxLen];

			    GDPString defstr = (GDPString)table.getDefaultRowElements()[col];

			    defstr.setMaxLength(maxLen);
			    defstr.setValue(new String(chars),false);
			}
		    }

		    // Advancing by each cell's own count keeps variable-length cells such as strings
		    // aligned with the cells after them.
		    pos+=result.getNumBytes();
		}
	    }

	    table.setValue(elements, true);

	    // The consumed count runs from maxRows, if present, through the last cell, and does not
	    // include the table's own type byte.
	    return new GDPDecodeResult((pos-initialPos),table);
	}

	public boolean isMyType(int gdpTypeEnum) {
	    if ((gdpTypeEnum==GDPProtocol.TABLE) ||
		(gdpTypeEnum==GDPProtocol.RESIZABLE_TABLE))
		return true;
	    else
		return false;
	}

    }

    // ------------------------------------------------------------------------

    private interface GDPTableCellElement {

	/**
	 * Reads one table cell at pos in its per-cell form and returns the cell's byte count together
	 * with a boxed value for setValue.
	 */
	public GDPTableCellResult decodeCellBytes(int gdpTypeEnum,
					    byte[] data, int pos);
    }

    // ------------------------------------------------------------------------

    private static class GDPTableCellResult {

	/**
	 * Number of bytes the cell used, which the table loop adds to its offset.
	 */
	private int numBytes;
	/**
	 * Boxed cell value: an Integer, Long, Float, Double, Boolean or String, depending on the
	 * decoder.
	 */
	private Object value;

	public int getNumBytes() {
	    return numBytes;
	}

	public Object getValue() {
	    return value;
	}

	public GDPTableCellResult(int numBytes, Object value) {
	    this.numBytes=numBytes;
	    this.value=value;
	}

    }


    // ------------------------------------------------------------------------

    public static class GDPDecodeResult {
	/**
	 * Payload bytes consumed, not counting the type enum byte read before decodeBytes; callers add
	 * this to their offset.
	 */
	private int numBytes;
	/**
	 * The decoded element. TableDecoder casts it to GDPDataElement, so any type used as a column
	 * template must yield that type.
	 */
	private GDPElement dataElement;

	public int getNumBytes() {
	    return numBytes;
	}

	public GDPElement getDataElement() {
	    return dataElement;
	}

	public GDPDecodeResult(int numBytes, GDPElement dataElement) {
	    this.numBytes=numBytes;
	    this.dataElement=dataElement;
	}

    }

    // ------------------------------------------------------------------------

}
