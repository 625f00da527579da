package mp3tag.user;

/**
 * The logged-in user as the server's login returns it.
 */
public class UserData {

    private final int id;
    private final String name;
    private final String username;
    private final String email;

    public UserData(int id, String name, String username, String email) {
        this.id = id;
        this.name = name;
        this.username = username;
        this.email = email;
    }

    /**
     * Stands for nobody in reports sent without a logged-in user.
     */
    public static UserData EmptyUser() {
        // Each call builds a new object with id -1 and empty texts. There is no equals, so compare
        // by id, not by reference.
        return new UserData(-1, "", "", "");
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "UserData{id=" + id + ", name=" + name + ", username=" + username + ", email=" + email + "}";
    }
}
