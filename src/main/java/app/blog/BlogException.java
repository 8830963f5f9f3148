/*
 * Checked exception whose message the BlogApi methods build through toFriendlyError.
 */
package app.blog;

public class BlogException extends Exception {

    public BlogException(String message){
        super(message);
    }
}
