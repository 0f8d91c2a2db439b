/*
 * Converts a value to a data form and back, both typed as Object.
 */
package ar.com.brarono.commons.util.converter;

public interface DataConverter
{
    Object	convertDataTo(Object o);

    Object	convertFromData(Object object);
}
