/*
 * Holds one saved login, meaning account type, broker name, user id, password and a biometric
 * flag, and converts it to and from a single string of pipe-separated key=value pairs.
 * toConfigString writes the keys in lower case, which is the form parse matches, so a config
 * written and then read back gives the same fields.
 */
package app.auth;

public class LoginConfig {
    public String type = "B";
    public String brokerName = "";
    public String userId = "";
    public String password = "";
    public String enableBiometric = "N";

    public LoginConfig(){

    }

    private void setAll(String s, String b, String u, String p, String e) {
        type = s;
        brokerName = b;
        userId = u;
        password = p;
        enableBiometric = e;
    }
    /**
     * Keys are matched case-insensitively and unknown keys are ignored, so a field that is absent
     * keeps its default. Each entry must contain '=' and values must not contain '|'. Example:
     * "type=X|UserId= bob " sets type to "X" and userId to "bob".
     */
    private void parse(String configStr) {
        String[] configs = configStr.split("\\|");
        for(String c : configs) {
            // Limit 2 keeps empty values and values containing '='
            String[] var = c.split("=", 2);
            if(var[0].toLowerCase().equals("type")) {
                type = var[1].trim();
            } else if(var[0].toLowerCase().equals("brokername")) {
                brokerName = var[1].trim();
            } else if(var[0].toLowerCase().equals("userid")) {
                userId = var[1].trim();
            } else if(var[0].toLowerCase().equals("password")) {
                password = var[1].trim();
            } else if(var[0].toLowerCase().equals("enablebiometric")) {
                enableBiometric = var[1].trim();
            }
        }
    }

    public String toConfigString(){
        return "type="+type+"|brokername="+brokerName+"|userid="+userId+"|password="+password+"|enablebiometric="+enableBiometric;
    }

    /**
     * Leaves out the password and the biometric flag.
     */
    public String toSummary(){
        return type+"|"+brokerName+"|"+userId;
    }

    public LoginConfig(String s, String b, String u, String p, String e) {
        setAll(s, b, u, p, e);
    }

    public LoginConfig(String configStr){
        parse(configStr);
    }
}
