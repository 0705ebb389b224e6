/*
 * Parses a JSON cart into its items and total. The "items" array must be present or JSONException
 * is thrown. In an item, a missing number becomes 0 and a missing name an empty string, and a
 * missing total also becomes 0.
 */
package com.miviria.divestory.datas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** The items in the user's store cart and their total. */
public class MallCart {

    public static class Item {
        public int product_id;
        public String name;
        public int price;
        public int quantity;
    }

    public ArrayList<Item> items = new ArrayList<>();
    public int total;

    public static MallCart getInstances(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        MallCart cart = new MallCart();
        JSONArray items = obj.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            Item item = new Item();
            item.product_id = o.optInt("product_id");
            item.name = o.optString("name");
            item.price = o.optInt("price");
            item.quantity = o.optInt("quantity");
            cart.items.add(item);
        }
        // The total is read as sent and is not summed from price times quantity of the items.
        cart.total = obj.optInt("total");
        return cart;
    }
}
