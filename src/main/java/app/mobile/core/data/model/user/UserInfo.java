package app.mobile.core.data.model.user;

public class UserInfo {

    private Integer id;
    private String name;
    private String email;
    private String phone;
    private String company;
    /**
     * A managed account's password and details are kept by whoever manages it, not in the app.
     */
    private boolean managed;
    private boolean passwordless;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getCompany() {
        return company;
    }

    public boolean isManaged() {
        return managed;
    }

    /**
     * True for an account that signs in without a password of its own.
     */
    public boolean isPasswordless() {
        return passwordless;
    }
}
