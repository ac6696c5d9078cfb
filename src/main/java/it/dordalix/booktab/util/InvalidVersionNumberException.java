package it.dordalix.booktab.util;

public class InvalidVersionNumberException extends Exception
{
    /**
     * The constructor is package-private, so only classes in this package can create this
     * exception.
     */
    InvalidVersionNumberException( String error )
    {
        super( error );
    }
}
