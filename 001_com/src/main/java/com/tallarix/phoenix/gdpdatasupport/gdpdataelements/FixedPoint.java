/*
 * Holds a decimal as an integer part plus hundredths, with both parts signed alike for negative
 * values, and converts it to and from double.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdataelements;

public class FixedPoint
{
    private int iValue;
    private int fValue;
    
    private boolean negative = false;

    public FixedPoint(int iValue, int fValue)
    {
        this.iValue = iValue;
        this.fValue = fValue;
        if (iValue < 0 || fValue < 0)
            negative = true;
    }
    
    public FixedPoint()
    {
    }

    public static FixedPoint fixedValue(double val)
    {
        int fValue;
        int iValue;
        
        // Values within 0.001 of a whole number snap to it with no fraction, so 2.0004 becomes 2
        // and 0.
        if (Math.abs(Math.rint(val)-val) < 0.001)
        {
            fValue = 0;
            iValue = (int) Math.rint(val);
        }
        else
        {
            // Rounds to hundredths once, then splits by division and remainder, which both keep
            // the sign: 3.456 gives 346, so 3 and 46; -1.25 gives -125, so -1 and -25.
            iValue = (int) (Math.round(val * 100.0) / 100);
            fValue = (int) Math.round(val * 100.0)%100;
        }
    
        return new FixedPoint(iValue,fValue); 
    }
       
    public double doubleValue()
    {
        double val = iValue;
        val = val + fValue/100.0;
        return val;
    }

    public int getIValue()
    {
        return iValue;
    }

    public void setIValue(int iValue)
    {
        this.iValue = iValue;
        if (iValue < 0)
            negative = true;
    }

    public int getFValue()
    {
        return fValue;
    }

    public void setFValue(int fValue)
    {
        this.fValue = fValue;
        if (fValue < 0)
            negative = true;
    }

}
