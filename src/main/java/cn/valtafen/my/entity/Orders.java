/*
 * Collects a page of orders as SimpleOrder summaries plus an optional user, built on PageModel
 * with the name "orders". Each call to the overridden setModel parses one JSON string into a
 * SimpleOrder and appends it, while setJson adds the user after PageModel's own parse.
 */
package cn.valtafen.my.entity;

import cn.valtafen.entity.basic.PageModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单列表
 */
public class Orders extends PageModel {
    private static final long serialVersionUID = 1L;

    private User user;

    private List<SimpleOrder> simpleOrders = null;

    public Orders() {
        super("orders");
        simpleOrders = new ArrayList<SimpleOrder>();
    }

    /*
     * (non-Javadoc)
     * @see
     * cn.valtafen.entity.basic.PageModel#setJson(org.json.JSONObject)
     */
    @Override
    protected void setJson(JSONObject json)
            throws NullPointerException, JSONException {
        super.setJson(json);

        if (!json.isNull("user")) {
            user = new User();
            user.setJson(json.getString("user"));
        }
    }

    public int size() {
        return simpleOrders == null ? 0 : simpleOrders.size();
    }

    /**
     * Returns null once clear() has nulled the list. Otherwise an out-of-range position throws
     * IndexOutOfBoundsException from ArrayList.
     */
    public SimpleOrder get(int position) {
        return simpleOrders == null ? null : simpleOrders.get(position);
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void clear() {
        if (simpleOrders != null)
            simpleOrders.clear();
        // Setting the list to null, rather than only emptying it, is what makes size report 0 and
        // get return null from here on.
        simpleOrders = null;
    }

    @Override
    protected void setModel(String jsonString) {
        SimpleOrder order = new SimpleOrder();
        order.setJson(jsonString);
        simpleOrders.add(order);
    }
}
