/*
 * Stand-in for the Android build of BeanShell (not served): the error that Interpreter.eval() throws
 * for a script that fails; it carries the served BeanShell's own error as its cause.
 */
package bsh;

public class EvalError extends Exception
{
	private static final long serialVersionUID = 1L;

	public EvalError(String message, Throwable cause)
	{
		super(message, cause);
	}
}
