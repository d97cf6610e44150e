package cn.bmob.v3.exception;

/**
 * Stand-in for the Bmob backend SDK (cn.bmob.v3): an error with its code (101 bad account or
 * password or no such row, 207 bad SMS code, 211 session expired, 9015 any other failure).
 */
public class BmobException extends Exception {

    private final int errorCode;

    public BmobException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
