package jpos;

/**
 * The store's local rule for email addresses (EMAIL_VALIDATION_FORMULA).
 */
public class EmailValidator
{
	public boolean validate(String email)
	{
		throw new UnsupportedOperationException("not yet");
	}
}
