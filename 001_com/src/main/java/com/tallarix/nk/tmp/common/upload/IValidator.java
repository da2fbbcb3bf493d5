package com.tallarix.nk.tmp.common.upload;

/**
 * Class that validates data input.  Instances will 
 * typically be associated with each row in a data
 * file, but may be used for other purposes as well.
 * 
 * After a data file is loaded, clients must call
 * isValid to determine if any data values 
 * are invalid and how the data should be processed.
 * <br>
 * <br>
 * This class is generic based on the type of objects to be validated.
 * 
 */
public interface IValidator<E>
{
	
	 /**
     * Validates the given value according to the rules defined by the
     * class implementing this interface.
     * 
     * @param	column The column to validate.
     * @return Some valuation setting the compliance status.
	 */
	public ValidationStatus isValid( E column );
}
