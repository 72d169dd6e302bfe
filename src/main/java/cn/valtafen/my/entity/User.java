/*
 * Holds a user's profile, social-account bindings and two time limits parsed from JSON, and can be
 * copied from another User. setJson runs BasicEntity's parse, then reads the profile strings, then
 * the three binding flags from the nested snsBind object when it is present, then the two times.
 * expired, bind and hasBind derive their answers from these stored values, while isLogin defers to
 * the inherited isSuccess.
 */
package cn.valtafen.my.entity;

import cn.valtafen.entity.basic.BasicEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends BasicEntity {

    private static final long serialVersionUID = 1L;

    /**
     * 用户ID
     */
    private String userId;

    /**
     * 用户昵称
     */
    private String nick;

    /**
     * 用户认证码
     */
    private String authorizedCode;

    /**
     * 头像
     */
    private String head;

    /**
     * 1-绑定，0-未绑定 sinaBind 新浪微博
     */
    private int sinaBind;

    /**
     * 1-绑定，0-未绑定 qqWeiboBind 腾讯微博
     */
    private int qqWeiboBind;

    /**
     * 1-绑定，0-未绑定 qqBind 腾讯QQ
     */
    private int qqBind;

    /**
     * 失效时间，0为未失效，单位毫秒
     */
    private long lostTime;

    /**
     * 邀请码的失效时间
     */
    private long userInviteCodeLimitTime;


    public User() {
    }

    /**
     * 复制另一个用户的数据
     */
    public User(User user) {
        // Copies the inherited code and all nine fields declared here through their setters. A
        // null user throws NullPointerException.
        this.setCode(user.getCode());
        this.setUserId(user.getUserId());
        this.setNick(user.getNick());
        this.setAuthorizedCode(user.getAuthorizedCode());
        this.setHead(user.getHead());
        this.setSinaBind(user.getSinaBind());
        this.setQqBind(user.getQqBind());
        this.setQqWeiboBind(user.getQqWeiboBind());
        this.setLostTime(user.getLostTime());
        this.setUserInviteCodeLimitTime(user.getUserInviteCodeLimitTime());
    }


    /*
     * (non-Javadoc)
     * @see
     * cn.valtafen.entity.basic.BasicEntity#setJson(org.json.JSONObject)
     */
    @Override
    protected void setJson(JSONObject json)
            throws NullPointerException, JSONException {
        super.setJson(json);

        userId = getString("userId");
        nick = getString("nick");
        authorizedCode = getString("authorizedCode");
        head = getString("head");

        // When snsBind is missing or null, the three flags keep their current values, which are 0
        // on a fresh object.
        if (!json.isNull("snsBind")) {
            JSONObject object = getJSONObject("snsBind");
            // org.json's getInt throws JSONException if any of the three keys is absent, so
            // snsBind must carry all of them.
            sinaBind = object.getInt("sinaBind");
            qqWeiboBind = object.getInt("qqWeiboBind");
            qqBind = object.getInt("qqBind");
        }

        lostTime = getLong("lostTime");

        userInviteCodeLimitTime = getLong("userInviteCodeLimitTime");
    }

    /**
     * 判断是否过期
     */
    public boolean expired() {
        // A lostTime of 0 never expires. Otherwise the user is expired once the current epoch
        // milliseconds pass it: lostTime 1000 with a clock of 1001 gives true, and equal values
        // still give false.
        return lostTime != 0 && System.currentTimeMillis() > lostTime;
    }

    /**
     * 判断用户是否登录
     */
    public boolean isLogin() {
        return this.isSuccess();
    }

    public String bind() {
        // Checks Sina first, then QQ, then Tencent Weibo, and names only the first bound account.
        // Only the value 1 counts as bound.
        if (sinaBind == 1) {
            return "新浪微博帐号";
        } else if (qqBind == 1) {
            return "QQ帐号";
        } else if (qqWeiboBind == 1) {
            return "腾讯微博帐号";
        }
        return "";
    }

    public boolean hasBind() {
        // Uses the same three flags and the same value 1 as bind, so it is true exactly when bind
        // returns a non-empty name.
        return sinaBind == 1 || qqBind == 1 || qqWeiboBind == 1;
    }

    public String getUserId() {
        return userId;
    }

    public long getLostTime() {
        return lostTime;
    }

    public void setLostTime(long lostTime) {
        this.lostTime = lostTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getAuthorizedCode() {
        return authorizedCode;
    }

    public void setAuthorizedCode(String authorizedCode) {
        this.authorizedCode = authorizedCode;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public int getSinaBind() {
        return sinaBind;
    }

    public void setSinaBind(int sinaBind) {
        this.sinaBind = sinaBind;
    }

    public int getQqBind() {
        return qqBind;
    }

    public void setQqBind(int qqBind) {
        this.qqBind = qqBind;
    }

    public int getQqWeiboBind() {
        return qqWeiboBind;
    }

    public void setQqWeiboBind(int qqWeiboBind) {
        this.qqWeiboBind = qqWeiboBind;
    }

    public long getUserInviteCodeLimitTime() {
        return userInviteCodeLimitTime;
    }

    public void setUserInviteCodeLimitTime(long userInviteCodeLimitTime) {
        this.userInviteCodeLimitTime = userInviteCodeLimitTime;
    }
}
