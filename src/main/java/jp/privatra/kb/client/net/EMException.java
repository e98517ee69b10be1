/*
 * An exception with a protected integer status read through getStaus; the message constructor
 * leaves it at 0.
 */
package jp.privatra.kb.client.net;

/**
 * ステータス付き例外
 */
public class EMException extends Exception {

    private static final long serialVersionUID = 1L;

    /** ステータス */
    protected int status;

    public EMException(String msg) {
        super(msg);
    }

    public int getStaus() {
        return status;
    }
}
