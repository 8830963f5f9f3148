/*
 * Checked exception that carries either a message text or another exception as its cause.
 */
package brabenix.MetaWeblogApi;

public class MetaWeblogApiException extends Exception {

	private static final long serialVersionUID = 7499675036625522379L;
	
	public MetaWeblogApiException(Exception e) {
		super(e);
	}

	public MetaWeblogApiException(String string) {
		super(string);
	}

}
