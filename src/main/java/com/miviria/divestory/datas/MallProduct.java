package com.miviria.divestory.datas;

/** A store product or category, as a store command names it. */
public class MallProduct {

    private int id;
    private String type;
    private String name;

    public void setId(int id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }
}
