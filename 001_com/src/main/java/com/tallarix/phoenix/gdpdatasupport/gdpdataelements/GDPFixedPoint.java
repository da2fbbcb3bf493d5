package com.tallarix.phoenix.gdpdatasupport.gdpdataelements;

import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPConstantTableCellRenderer;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPEditableTableCellRenderer;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPFixedPointDefaultComponent;

import javax.swing.JComponent;
import javax.swing.table.TableCellRenderer;

public class GDPFixedPoint extends GDPAbstractDataElement
{    
    private FixedPoint value;
    private int numBytes;
    private double min,max,stepSize;
    private int typeEnum;
    
    private GDPFixedPoint(int iValue, int fValue, int numBytes, double min, double max, double stepSize, boolean isConstant, int typeEnum) 
    {
        value = new FixedPoint();
        value.setIValue(iValue);
        value.setFValue(fValue);
        this.numBytes = numBytes;
        setConstant(isConstant);
        
        this.min = min;
        this.max = max;
        this.stepSize = stepSize;
        this.typeEnum = typeEnum;
    }
    
    private GDPFixedPoint(FixedPoint value, int numBytes, double min, double max, double stepSize, boolean isConstant, int typeEnum) 
    {
        this.value = value;
        this.numBytes = numBytes;
        setConstant(isConstant);
        
        this.min = min;
        this.max = max;
        this.stepSize = stepSize;
        this.typeEnum = typeEnum;
    }

    public static GDPFixedPoint FIXED_POINT8_Factory(int iValue, int fValue)
    {
        return new GDPFixedPoint(iValue, fValue, 1, -128.0, 127.0, 0.01f, false, 22);
    }
    
    public static GDPFixedPoint FIXED_POINT16_Factory(int iValue, int fValue)
    {
        return new GDPFixedPoint(iValue, fValue, 2, -32768.0, 32767.0, 0.01f, false, 24);
    }

    public static GDPFixedPoint C_FIXED_POINT8_Factory(int iValue, int fValue)
    {
        return new GDPFixedPoint(iValue, fValue, 1, -128.0, 127.0, 0.01f, true, 23);
    }

    public static GDPFixedPoint C_FIXED_POINT16_Factory(int iValue, int fValue)
    {
        return new GDPFixedPoint(iValue, fValue, 2, -32768.0, 32767.0, 0.01f, true, 25);
    }

    public static GDPFixedPoint U_FIXED_POINT8_Factory(int iValue, int fValue)
    {
        return new GDPFixedPoint(iValue, fValue, 1, 0.0, 255.0, 0.01f, false, 26);
    }

    public static GDPFixedPoint U_FIXED_POINT16_Factory(int iValue, int fValue)
    {
        return new GDPFixedPoint(iValue, fValue, 2, 0.0, 65535.0, 0.01f, false, 28);
    }

    public static GDPFixedPoint C_U_FIXED_POINT8_Factory(int iValue, int fValue)
    {
        return new GDPFixedPoint(iValue, fValue, 1, 0.0, 255.0, 0.01f, true, 27);
    }

    public static GDPFixedPoint C_U_FIXED_POINT16_Factory(int iValue, int fValue)
    {
        return new GDPFixedPoint(iValue, fValue, 2, 0.0, 65535.0, 0.01f, true, 29);
    }
    
    public static GDPFixedPoint RangedFixedPointFactory(int typeEnum, FixedPoint value, double min, double max, double stepSize)
    {
        return new GDPFixedPoint(value, (typeEnum == 48 || typeEnum == 50) ? 2 : 1, min, max, stepSize, false, typeEnum);
    }    
    
    public int getBytes(byte[] buf, int pos)
    {
        if (getNumBytes() > 1) 
            buf[pos++] = (byte)((value.getIValue() & 0xFFFF)>> 8);
        buf[pos++] = (byte)value.getIValue();
        buf[pos] = (byte)value.getFValue();
        return getNumBytes() + 1;
    }

    public int getBytesLength()
    {
        return getNumBytes() + 1;
    }

    public Object getValue()
    {
        return new Double(value.doubleValue());
    }

    public boolean isValueValid()
    {
        return true;
    }

    public void setValue(Object value, boolean notify)
    {
        if (value instanceof Number)
        {
            double val = ((Number) value).doubleValue();
            this.value = FixedPoint.fixedValue(val);
        }
        
        if (notify) notifySetValue(getValue());
    }

    public JComponent getDefaultComponent(GDPDataEditor topComp)
    {
        return new GDPFixedPointDefaultComponent(this, topComp);
    }

    public boolean isSimpleField()
    {
        return true;
    }

    public String getIconBase()
    {
        return ICON_IMAGE_PATH + "intIcon";
    }

    public GDPElement createClone() throws CloneNotSupportedException
    {
        GDPFixedPoint el = new GDPFixedPoint(value.getIValue(), value.getFValue(), numBytes, min, max, stepSize, isConstant(), typeEnum);
        copyCommonFields(el);
        return el;
    }

    /**
     * adds the byte representation of this GDPElement to buf, starting at byte position pos:
     * name length, name, type enum, then for the ranged types (47-50) min, max and step size (in hundredths),
     * then the value as integer part and fraction (in hundredths). If zeroValue is true the value is written as 0.
     *
     * @param buf byte array to add byte data to
     * @param pos position in byte array to start adding data at
     * @param zeroValue whether to write the current value (false) or a zero value (true)
     * @return number of bytes added to buf
     */
    public int getGDPItemBytes(byte[] buf, int pos, boolean zeroValue)
    {
        int startingPos = pos;
        buf[pos++] = (byte)getName().length();
        byte[] nameArray = getName().getBytes();
        System.arraycopy(nameArray, 0, buf, pos, nameArray.length);
        pos += nameArray.length;
        buf[pos++] = (byte)typeEnum;
        if (isRanged())
        {
            pos += fixedPointBytes(FixedPoint.fixedValue(min), buf, pos);
            pos += fixedPointBytes(FixedPoint.fixedValue(max), buf, pos);
            buf[pos++] = (byte)Math.round(stepSize * 100.0);
        }
        pos += fixedPointBytes(zeroValue ? new FixedPoint(0, 0) : value, buf, pos);
        return (pos - startingPos);
    }

    /**
     * Returns the length of the byte array representation of the gdp element.
     * @param zeroValue not used: a zero value takes as many bytes as any other
     * @return byte array length of gdp element
     */
    public int getGDPItemBytesLength(boolean zeroValue)
    {
        int numBytes = getName().length() + 1; // name length byte and name
        numBytes++; // type enum
        if (isRanged())
        {
            numBytes += 2 * getBytesLength() + 1; // min, max and step size
        }
        numBytes += getBytesLength();
        return numBytes;
    }

    // the ranged fixed point types carry min, max and step size
    private boolean isRanged()
    {
        return typeEnum >= 47 && typeEnum <= 50;
    }

    // writes integer part and fraction of a fixed point value as getBytes does
    private int fixedPointBytes(FixedPoint fixed, byte[] buf, int pos)
    {
        if (getNumBytes() > 1)
            buf[pos++] = (byte)((fixed.getIValue() & 0xFFFF) >> 8);
        buf[pos++] = (byte)fixed.getIValue();
        buf[pos] = (byte)fixed.getFValue();
        return getNumBytes() + 1;
    }

    public int getNumBytes()
    {
        return numBytes;
    }

    public void setNumBytes(int numBytes)
    {
        this.numBytes = numBytes;
    }

    public double getMin()
    {
        return min;
    }

    public void setMin(double min)
    {
        this.min = min;
    }

    public double getMax()
    {
        return max;
    }

    public void setMax(double max)
    {
        this.max = max;
    }

    public double getStepSize()
    {
        return stepSize;
    }

    public void setStepSize(double stepSize)
    {
        this.stepSize = stepSize;
    }

    public TableCellRenderer getDefaultTableCellRenderer()
    {
        TableCellRenderer renderer;
        if (isConstant())
        {
            renderer = new GDPConstantTableCellRenderer();
        }
        else
        {
            renderer = new GDPEditableTableCellRenderer();
        }
        return renderer;
    }
}
