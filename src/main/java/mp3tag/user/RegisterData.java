/*
 * Immutable holder of the register dialog's entries. UserController sends them as the JSON body of
 * the signup request, then reads back username and password to log in once the account is
 * activated. A refused signup reopens the dialog with the same instance, so the input is kept.
 */
package mp3tag.user;

import org.json.JSONObject;

/**
 * What the user enters in the register dialog.
 */
public class RegisterData {

    private final String name;
    private final String username;
    private final String email;
    private final String password;
    private final String passwordConfirm;
    private final boolean sendEmails;

    public RegisterData(String name, String username, String email, String password, String passwordConfirm, boolean sendEmails) {
        this.name = name;
        this.username = username;
        this.email = email;
        this.password = password;
        this.passwordConfirm = passwordConfirm;
        this.sendEmails = sendEmails;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The body of the signup request.
     */
    JSONObject toJSON() {
        // passwordConfirm travels with the password, so the server gets both to compare;
        // sendEmails goes as a JSON boolean, not as text.
        return new JSONObject().put("name", name).put("username", username).put("email", email)
                .put("password", password).put("passwordConfirm", passwordConfirm).put("sendEmails", sendEmails);
    }

    /**
     * The passwords are left out, since this text is logged.
     */
    @Override
    public String toString() {
        return "RegisterData{name=" + name + ", username=" + username + ", email=" + email + ", sendEmails=" + sendEmails + "}";
    }
}
