package systems.solririx.shared.controller;

/** One problem with an outside server: the server's reply code, the kind of problem and its text. */
public class ServerErrorResponse {
    public static final String MAIL_AUTHENTICATION_ERROR = "MAIL_AUTHENTICATION_ERROR";

    private final int code;
    private final String type;
    private final String message;

    public ServerErrorResponse(int code, String type, String message) {
        this.code = code;
        this.type = type;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
