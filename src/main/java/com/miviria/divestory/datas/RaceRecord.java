package com.miviria.divestory.datas;

/** A race result to be created for a race item. */
public class RaceRecord {
    public String _id;
    public String _item_id;
    public long _offical_time_interval;
    public int _total_people;
    public int _total_rank;
    public int _grp_people;
    public int _grp_rank;
    public String _description;
}
