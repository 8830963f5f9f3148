package support;

import failure.Failure;

/**
 * Static entry point that only forwards a failure to Converters.convert.
 */
public final class ExceptionConverter extends BaseConverter {

	/**
	 * Converts the given failure.
	 * @param failure the failure to convert.
	 * @return the conversion result.
	 */
	public static Conversion convert(final Failure failure) {
		return Converters.convert(failure);
	}

}
