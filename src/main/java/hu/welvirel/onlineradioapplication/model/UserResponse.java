/*
 * Wraps one nested User with u_id, u_email and u_last_login strings; getUser is null when the
 * answer has no user, so check it before reading fields.
 */
package hu.welvirel.onlineradioapplication.model;

public class UserResponse {

    private User user;

    public static class User {
        private String u_id;
        private String u_email;
        private String u_last_login;

        public String getU_id() {
            return u_id;
        }

        public String getU_email() {
            return u_email;
        }

        public String getU_last_login() {
            return u_last_login;
        }
    }

    public User getUser() {
        return user;
    }
}
