/*
 * Holds, unchanged, the response body the server returned for a successful login.
 */
package cn.welvono.adcar.model;

public class UserInfo {
    private final String userInfoStr;

    public UserInfo(String userInfoStr) {
        this.userInfoStr = userInfoStr;
    }

    public String getUserInfoStr() {
        return userInfoStr;
    }
}
