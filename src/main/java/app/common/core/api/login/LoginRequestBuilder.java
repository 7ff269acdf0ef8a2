/*
 * Concatenates the login parameters into one pipe-separated key=value string in a fixed order,
 * with newLogin written as true or false by string concatenation.
 */
package app.common.core.api.login;

/**
 * Builds the login request: key=value pairs joined by "|".
 */
public class LoginRequestBuilder {

    public String build(String userId, String password, String appVersion, boolean newLogin, String efinUser, String token, String channel, String deviceInfo) {
        return "user_id=" + userId + "|password=" + password + "|app=" + appVersion + "|new_login=" + newLogin
                + "|efin_user=" + efinUser + "|token=" + token + "|channel=" + channel + "|device=" + deviceInfo;
    }
}
