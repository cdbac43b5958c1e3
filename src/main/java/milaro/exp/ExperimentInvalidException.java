package milaro.exp;

/**
 * Unchecked; only code in milaro.exp can create it, since the constructor is package-private.
 */
public class ExperimentInvalidException extends RuntimeException
{
    ExperimentInvalidException(final String msg)
    {
        super(msg);
    }
}
