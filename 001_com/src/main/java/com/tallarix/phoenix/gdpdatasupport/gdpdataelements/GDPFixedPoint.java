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
        return new GDPFixedPoint(iValue, fValue, 1, -128.0, 127.0, 0.01f, true, 22);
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
        return new GDPFixedPoint(value, 1, min, max, stepSize, false, 47);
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
        if (value instanceof Double)
        {
            double val = ((Double) value).doubleValue();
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

    public int getGDPItemBytes(byte[] buf, int pos, boolean zeroValue)
    {
        return 0;
    }

    public int getGDPItemBytesLength(boolean zeroValue)
    {
        return 0;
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
