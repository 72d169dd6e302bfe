/*
 * Holds the summary of one order parsed from JSON and turns its numeric status and keyId codes
 * into display text. setJson runs BasicEntity's parse first, then reads every scalar key, then
 * fills either the nested easyBuy object or, when that key is missing or null, the plain
 * easyBuyName. type() and status() map the stored codes to fixed labels and return an empty string
 * for anything unmapped, while getKeyId substitutes "000" for a null code.
 */
package cn.valtafen.my.entity;

import cn.valtafen.build.entity.EasyBuy;
import cn.valtafen.entity.basic.BasicEntity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简洁的订单信息
 */
public class SimpleOrder extends BasicEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 订单名称
     */
    private String orderName;

    /**
     * 开团单
     */
    private EasyBuy easyBuy;

    /**
     * easyBuy为空时使用的名称
     */
    private String easyBuyName;

    /**
     * 封面地址
     */
    private String cover;

    /**
     * 创建时间
     */
    private String create;

    /**
     * 页数
     */
    private int pageCount;

    /**
     * 应支付金额
     */
    private int payables;

    /**
     * 单价
     */
    private float singleFee;

    /**
     * 总价
     */
    private int totalFee;

    /**
     * 件数
     */
    private int count;

    // 1-待支付，2-已支付(制作中)，3-已配送(快递)，4-已配送(平邮)，5-分拣中，6-已签收，7-已退款，8-已取消
    private int status;

    private String url;

    /**
     * 订单号
     */
    private String orderNo;

    /**
     * 订单种类
     * 001 - 印制相册
     * 002 - 印制明信片
     * 003 - 印制海报
     * 004、005 - 批量印照片
     * 006 - 年历
     * 007 - 台历
     * 008、009 - lomo卡
     * 为空时 getKeyId 返回000
     */
    private String keyId;

    private int uploadStatus;

    /*
     * (non-Javadoc)
     * @see cn.valtafen.entity.basic.BasicEntity#setJson(org.json.JSONObject)
     */
    @Override
    protected void setJson(JSONObject json)
            throws NullPointerException, JSONException {
        super.setJson(json);

        orderName = getString("orderName");
        orderNo = getString("orderNo");
        cover = getString("cover");
        keyId = getString("keyId");
        // singleFee is the one fee read as a double and narrowed to float. totalFee and payables
        // are read as ints.
        singleFee = (float) getDouble("singleFee");
        totalFee = getInt("totalFee");
        payables = getInt("payables");
        pageCount = getInt("pageCount");
        count = getInt("count");
        status = getInt("status");
        url = getString("url");
        create = getString("create");
        uploadStatus = getInt("uploadStatus");

        // easyBuy and easyBuyName are exclusive within one parse. When easyBuy is present,
        // easyBuyName is not read at all and keeps its earlier value, which is null on a fresh
        // object.
        if (!json.isNull("easyBuy")) {
            easyBuy = new EasyBuy();
            easyBuy.setJson(getString("easyBuy"));
        } else {
            easyBuyName = getString("easyBuyName");
        }
    }

    /**
     * Maps keyId to its product label, so "005" gives "批量印照片" just as "004" does. Matching is
     * exact string equality, so a null code, an unknown code or a differently written one such as
     * "5" gives an empty string. Unlike getKeyId, this method never uses "000" for null.
     */
    public String type() {
        if (keyId != null) {
            if (keyId.equals("001")) {
                return "印制相册";
            } else if (keyId.equals("002")) {
                return "印制明信片";
            } else if (keyId.equals("003")) {
                return "印制海报";
            } else if (keyId.equals("004") || keyId.equals("005")) {
                return "批量印照片";
            } else if (keyId.equals("006")) {
                return "年历";
            } else if (keyId.equals("007")) {
                return "台历";
            } else if (keyId.equals("008") || keyId.equals("009")) {
                return "lomo卡";
            }
        }
        return "";
    }

    /*
     * 1-待支付，2-已支付(制作中)，3-已配送(快递)，4-已配送(平邮)，5-分拣中，6-已签收，7-已退款，8-已取消
     */
    public String status() {
        String status;
        // The local status shadows the field, so the switch names this.status explicitly. Codes 1
        // to 8 each map to one label, in the order listed on the field.
        switch (this.status) {
            case 1:
                status = "待支付";
                break;
            case 2:
                status = "已支付(制作中)";
                break;
            case 3:
                status = "已配送(快递)";
                break;
            case 4:
                status = "已配送(平邮)";
                break;
            case 5:
                status = "分拣中";
                break;
            case 6:
                status = "已签收";
                break;
            case 7:
                status = "已退款";
                break;
            case 8:
                status = "已取消";
                break;
            // Zero, negative values and any code above 8 land here and yield an empty label.
            default:
                status = "";
                break;
        }
        return status;
    }

    public String getKeyId() {
        // Only null is replaced by "000". An empty string is returned unchanged.
        return keyId == null ? "000" : keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getOrderName() {
        return orderName;
    }

    public void setOrderName(String orderName) {
        this.orderName = orderName;
    }

    public float getSingleFee() {
        return singleFee;
    }

    public void setSingleFee(float singleFee) {
        this.singleFee = singleFee;
    }

    public int getTotalFee() {
        return totalFee;
    }

    public void setTotalFee(int totalFee) {
        this.totalFee = totalFee;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    /**
     * Order.isTrade reads the raw code through this getter.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    /**
     * 封面地址
     */
    public String getCover() {
        return cover;
    }

    /**
     * 封面地址
     */
    public void setCover(String cover) {
        this.cover = cover;
    }

    public EasyBuy getEasyBuy() {
        return easyBuy;
    }

    public void setEasyBuy(EasyBuy easyBuy) {
        this.easyBuy = easyBuy;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getPayables() {
        return payables;
    }

    public void setPayables(int payables) {
        this.payables = payables;
    }

    public String getEasyBuyName() {
        return easyBuyName;
    }

    public void setEasyBuyName(String easyBuyName) {
        this.easyBuyName = easyBuyName;
    }

    public String getCreate() {
        return create;
    }

    public void setCreate(String create) {
        this.create = create;
    }
}
