package top.beldator.musictv.catalog.model;

/** The server's answer to a login: success with a token, or a message saying why not. */
public class LoginResponse {
    private boolean success;
    private String token;
    private String message;

    public boolean isSuccess() { return success; }
    public String getToken() { return token; }
    public String getMessage() { return message; }
}
