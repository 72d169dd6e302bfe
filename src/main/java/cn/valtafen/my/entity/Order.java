/*
 * Holds one full order parsed from JSON, adding trade numbers, fees, score, free-photo counts and
 * optional nested logistics, delivery, line items and record objects to SimpleOrder's summary
 * fields. setJson runs the SimpleOrder parse first, then reads this class's scalar keys, then
 * builds each nested object only when its key is present and not JSON null, handing that object
 * the key's string form. isTrade reads the status parsed by SimpleOrder, and getFpdId joins the
 * parsed line items, so both depend on setJson or the matching setters having run first.
 */
package cn.valtafen.my.entity;

import cn.valtafen.build.entity.Delivery;
import cn.valtafen.build.entity.FirstFreeSubject;
import cn.valtafen.build.entity.FreeShippingRecord;
import cn.valtafen.build.entity.Gift;
import cn.valtafen.build.entity.OrderItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order extends SimpleOrder implements Serializable {
    private static final long serialVersionUID = 1L;

    private String tradeNo;

    private String dallanexTradeNo;

    /**
     * Read in setJson as a double and narrowed to float, unlike the int fee fields.
     */
    @Deprecated
    private float postFee;

    private int subScore;

    private int subTotalFee;

    private Logistic logistic;

    private Delivery delivery;

    private int freePhotoCount;

    private int freePhotoFee;

    private int freePhotoTotalFee;

    private ArrayList<OrderItem> items;

    private FirstFreeSubject firstFreeSubject;

    private FreeShippingRecord freeShippingRecord;

    private Gift giftRecord;

    /*
     * (non-Javadoc)
     * @see
     * cn.valtafen.my.entity.SimpleOrder#setJson(org.json.JSONObject)
     */
    @Override
    protected void setJson(JSONObject json)
            throws NullPointerException, JSONException {
        // Parses the inherited summary fields first, so status, keyId and the rest are filled
        // before this class reads its own keys.
        super.setJson(json);

        tradeNo = getString("tradeNo");
        dallanexTradeNo = getString("dallanexTradeNo");
        postFee = (float) getDouble("postFee");
        subScore = getInt("subScore");
        subTotalFee = getInt("subTotalFee");
        freePhotoCount = getInt("freePhotoCount");
        freePhotoFee = getInt("freePhotoFee");
        freePhotoTotalFee = getInt("freePhotoTotalFee");

        // org.json's isNull is true both for a missing key and for an explicit null, so either
        // case leaves logistic untouched, which is null on a fresh object.
        if (!json.isNull("logistic")) {
            logistic = new Logistic();
            logistic.setJson(getString("logistic"));
        }

        if (!json.isNull("delivery")) {
            delivery = new Delivery();
            delivery.setJson(getString("delivery"));
        }

        // A new list replaces any earlier one on each parse. When items is absent or null the
        // field is left as it was, so getItems and getFpdId can see null.
        if (!json.isNull("items")) {
            items = new ArrayList<OrderItem>();

            OrderItem item;
            JSONArray jsonArray = getJSONArray("items");

            for (int i = 0; i < jsonArray.length(); i++) {
                item = new OrderItem();
                // Each array element is handed to OrderItem in its string form, keeping array
                // order.
                item.setJson(jsonArray.getString(i));
                items.add(item);
            }
        }

        // The three record objects follow the same present-and-not-null rule, and each absent one
        // stays null.
        if (!json.isNull("firstFreeSubjectRecord")) {
            firstFreeSubject = new FirstFreeSubject();
            firstFreeSubject.setJson(json.getString("firstFreeSubjectRecord"));
        }

        if (!json.isNull("freeShippingRecord")) {
            freeShippingRecord = new FreeShippingRecord();
            freeShippingRecord.setJson(json.getString("freeShippingRecord"));
        }

        if (!json.isNull("giftRecord")) {
            giftRecord = new Gift();
            giftRecord.setJson(json.getString("giftRecord"));
        }
    }

    /**
     * True only for status 2 through 6 in SimpleOrder's list (paid and in production, the two
     * shipped states, sorting, signed). Status 1 (pending payment), 7 (refunded), 8 (cancelled)
     * and any unknown value give false. For example, 6 gives true and 7 gives false.
     */
    public boolean isTrade() {
        int status = getStatus();
        return status > 1 && status < 7;
    }

    public float getPostFee() {
        return postFee;
    }

    public void setPostFee(float postFee) {
        this.postFee = postFee;
    }

    public int getSubScore() {
        return subScore;
    }

    public void setSubScore(int subScore) {
        this.subScore = subScore;
    }

    public int getSubTotalFee() {
        return subTotalFee;
    }

    public void setSubTotalFee(int subTotalFee) {
        this.subTotalFee = subTotalFee;
    }

    public String getDallanexTradeNo() {
        return dallanexTradeNo;
    }

    public void setDallanexTradeNo(String dallanexTradeNo) {
        this.dallanexTradeNo = dallanexTradeNo;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    /**
     * Joins each item's fpdId in list order with "|" between them, so items with ids a, b, c give
     * "a|b|c". A null list gives null, while an empty list gives an empty string.
     */
    public String getFpdId() {
        if (items != null) {
            StringBuilder builder = new StringBuilder();
            Iterator<OrderItem> iterator = items.iterator();
            // Appending the first id alone and prefixing each later one with "|" puts separators
            // only between ids.
            if (iterator.hasNext()) {
                OrderItem item = iterator.next();
                builder.append(item.getFpdId());
                while (iterator.hasNext()) {
                    item = iterator.next();
                    builder.append("|").append(item.getFpdId());
                }
            }
            return builder.toString();
        }
        return null;
    }

    public Logistic getLogistic() {
        return logistic;
    }

    public void setLogistic(Logistic logistic) {
        this.logistic = logistic;
    }

    public Delivery getDelivery() {
        return delivery;
    }

    public void setDelivery(Delivery delivery) {
        this.delivery = delivery;
    }

    public int getFreePhotoCount() {
        return freePhotoCount;
    }

    public void setFreePhotoCount(int freePhotoCount) {
        this.freePhotoCount = freePhotoCount;
    }

    public ArrayList<OrderItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<OrderItem> items) {
        this.items = items;
    }

    public int getFreePhotoFee() {
        return freePhotoFee;
    }

    public void setFreePhotoFee(int freePhotoFee) {
        this.freePhotoFee = freePhotoFee;
    }

    @Deprecated
    public int getFreePhotoTotalFee() {
        return freePhotoTotalFee;
    }

    public void setFreePhotoTotalFee(int freePhotoTotalFee) {
        this.freePhotoTotalFee = freePhotoTotalFee;
    }

    public FirstFreeSubject getFirstFreeSubject() {
        return firstFreeSubject;
    }

    public void setFirstFreeSubject(FirstFreeSubject firstFreeSubject) {
        this.firstFreeSubject = firstFreeSubject;
    }

    public FreeShippingRecord getFreeShippingRecord() {
        return freeShippingRecord;
    }

    public void setFreeShippingRecord(FreeShippingRecord freeShippingRecord) {
        this.freeShippingRecord = freeShippingRecord;
    }

    public Gift getGiftRecord() {
        return giftRecord;
    }

    public void setGiftRecord(Gift giftRecord) {
        this.giftRecord = giftRecord;
    }
}
