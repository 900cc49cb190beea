package nl.b3p.pzh.rwbp.parse;

/**
 * A plan that is refused on import; the other plans of the upload are still stored.
 */
public class BouwplanException extends Exception {

    /**
     * Only the message is kept, with no cause.
     */
    public BouwplanException(String message) {
        super(message);
    }
}
