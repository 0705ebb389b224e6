/*
 * Builds a store order's return form from JSON, then holds what the user fills in. newInstance
 * reads the order id, the pickup contact, the products with their returnable flag, whether bank
 * details are needed and the list of bank names. The bank account fields and desc are never read
 * from JSON, so they stay null until their setters are called.
 */
package com.miviria.divestory.datas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** The return form of one store order: pickup details, the order's products and the bank details. */
public class OrderReturnForm {

    public static class Pickup {
        public String pickup_name;
        public String pickup_phone;
        public String pickup_addr;
    }

    public static class Product {
        public int product_id;
        public String name;
        public int quantity;
        public int returnable;
    }

    /**
     * 0 when the JSON has no order_id, since optLong defaults to 0.
     */
    private long order_id;
    private Pickup pickup = new Pickup();
    private ArrayList<Product> products = new ArrayList<>();
    private int need_bank;
    private ArrayList<String> banks = new ArrayList<>();
    private String bank_account_name;
    private String bank_account_no;
    private String bank_name;
    private String bank_branch;
    private String desc;

    public static OrderReturnForm newInstance(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        OrderReturnForm form = new OrderReturnForm();
        form.order_id = obj.optLong("order_id");
        // pickup and products are required, and getJSONObject and getJSONArray throw JSONException
        // when they are missing. banks is optional.
        JSONObject p = obj.getJSONObject("pickup");
        form.pickup.pickup_name = p.optString("pickup_name");
        form.pickup.pickup_phone = p.optString("pickup_phone");
        form.pickup.pickup_addr = p.optString("pickup_addr");
        JSONArray products = obj.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject o = products.getJSONObject(i);
            Product product = new Product();
            product.product_id = o.optInt("product_id");
            product.name = o.optString("name");
            product.quantity = o.optInt("quantity");
            // Kept as the int sent; a missing flag reads as 0.
            product.returnable = o.optInt("returnable");
            form.products.add(product);
        }
        form.need_bank = obj.optInt("need_bank");
        // optJSONArray gives null when banks is absent. The loop checks that first, so the form
        // keeps an empty list instead of failing.
        JSONArray banks = obj.optJSONArray("banks");
        for (int i = 0; banks != null && i < banks.length(); i++)
            form.banks.add(banks.getString(i));
        return form;
    }

    public long getOrderId() {
        return order_id;
    }

    public Pickup getPickup() {
        return pickup;
    }

    /**
     * The form's own list is returned, not a copy, so changes made by the caller change the form.
     */
    public ArrayList<Product> getProducts() {
        return products;
    }

    public int getNeedBank() {
        return need_bank;
    }

    /**
     * The form's own list is returned, so adding or removing names here changes the form.
     */
    public ArrayList<String> getBanks() {
        return banks;
    }

    public String getBank_account_name() {
        return bank_account_name;
    }

    public void setBank_account_name(String bank_account_name) {
        this.bank_account_name = bank_account_name;
    }

    public String getBank_account_no() {
        return bank_account_no;
    }

    public void setBank_account_no(String bank_account_no) {
        this.bank_account_no = bank_account_no;
    }

    public String getBank_name() {
        return bank_name;
    }

    public void setBank_name(String bank_name) {
        this.bank_name = bank_name;
    }

    public String getBank_branch() {
        return bank_branch;
    }

    public void setBank_branch(String bank_branch) {
        this.bank_branch = bank_branch;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
