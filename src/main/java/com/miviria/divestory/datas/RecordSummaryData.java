package com.miviria.divestory.datas;

/** What a summary screen shows: whose records, and which year/month. */
public class RecordSummaryData {
    public String _personal_name;
    public long _personal_id;
    public boolean _is_personal;
    public UserProfile _user_profile;
    public int year;
    public int month;
    public int type;
    public RecordSummaryNew recordSummary;
}
