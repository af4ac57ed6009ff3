package jpos;

/**
 * The store's local rule for email addresses (EMAIL_VALIDATION_FORMULA): a regular expression the
 * whole address must match. Without a formula an address needs text on both sides of one '@'
 * and a dot in its domain.
 */
public class EmailValidator
{
	private String formula;

	public EmailValidator(String formula)
	{
		this.formula = StringUtils.isNullOrEmpty(formula) ? "[^@\\s]+@[^@\\s]+\\.[^@\\s]+" : formula.trim();
	}

	public boolean validate(String email)
	{
		return email != null && email.matches(formula);
	}
}
