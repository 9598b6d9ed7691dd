package com.galrara.pim;

import com.galrara.pim.data.PIMFieldValidator;

/**
 * This allows field validation customization.
 */
public interface PIMCustomizerFactory
	{

	/**
	 * Return the validators that apply to the specified field array.
	 *
	 * @param aArrayIndex
	 *            the field array to retrieve
	 */
	PIMFieldValidator[] getFieldValidatorArray(int aArrayIndex);

	/**
	 * Return the list of specific attributes that apply to the specified type
	 * of field array.
	 *
	 * @param aArrayIndex
	 *            the field array to get legal attributes for.
	 */
	int[] getLegalAttributes(int aArrayIndex);

	}
