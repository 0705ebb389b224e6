/*
 * Maps a screen identifier to a new fragment for that screen. One untyped value is passed along,
 * and each case casts it to the type its fragment's factory takes. FragID names every screen, but
 * getFragment handles only some of them and returns null for the rest, so callers must handle
 * null. getName returns the constant's declared name.
 */
package com.miviria.divestory.frgs.utils;

import androidx.fragment.app.Fragment;

import com.miviria.divestory.datas.MWBleDevice;
import com.miviria.divestory.datas.MyMessageChannel;
import com.miviria.divestory.datas.PopupEvent;
import com.miviria.divestory.datas.RecordSummaryData;
import com.miviria.divestory.datas.TrainingRecord;
import com.miviria.divestory.datas.WatchSettingConfig;
import com.miviria.divestory.frgs.ChatTakePictureFragment;
import com.miviria.divestory.frgs.DiveDeviceFragment;
import com.miviria.divestory.frgs.DiveHomeFragment;
import com.miviria.divestory.frgs.DiveLogsFragment;
import com.miviria.divestory.frgs.DiveMoreFragment;
import com.miviria.divestory.frgs.DiveRecordEditFragment;
import com.miviria.divestory.frgs.DiveScanFragment;
import com.miviria.divestory.frgs.DiveUnitSetupFragment;
import com.miviria.divestory.frgs.EventShareFragment;
import com.miviria.divestory.frgs.FeedbackHistoryFragment;
import com.miviria.divestory.frgs.ForgetPwdFragment;
import com.miviria.divestory.frgs.GroupAnnounceFragment;
import com.miviria.divestory.frgs.GroupChallengeDetailFragment;
import com.miviria.divestory.frgs.GroupChallengeListFragment;
import com.miviria.divestory.frgs.HomeFragment;
import com.miviria.divestory.frgs.LoginFragment;
import com.miviria.divestory.frgs.MallProductDetailFragmentNew;
import com.miviria.divestory.frgs.MwMallContentFragment;
import com.miviria.divestory.frgs.MyMessageFragment;
import com.miviria.divestory.frgs.PersonalEditFragment;
import com.miviria.divestory.frgs.RaceDetailFragmentNew;
import com.miviria.divestory.frgs.RaceListFragmentNew;
import com.miviria.divestory.frgs.RaceRatingFragmentNew;
import com.miviria.divestory.frgs.RecordEventFragment;
import com.miviria.divestory.frgs.RecordFragment;
import com.miviria.divestory.frgs.ResetPwdFragment;
import com.miviria.divestory.frgs.ReturnOrderFragment;
import com.miviria.divestory.frgs.SummarySelectFragment;
import com.miviria.divestory.frgs.WatchSettingFragment;
import com.miviria.divestory.frgs.WatchUpgradeFragment;
import com.miviria.divestory.frgs.WebFragment;

public class FragUtils
{
    /**
     * Address of the user terms page; the USER_TERM case opens it in a WebFragment.
     */
    public static final String URL_USER_TERM = "https://www.divelog.example/terms.html";

    /**
     * Screen identifiers. getName returns these exact names, so renaming a constant changes the
     * string it gives.
     */
    public enum FragID
    {
        LOGIN, LOGIN_MW, SIGNUP, USER_TERM, FORGET_PWD,
        DASHBOARD, WALL, START, MORE_OPTION_NEW, WORKOUT_SETUP_NEW,
        DIVE_HOME, DIVE_LOGS, DIVE_MORE, DIVE_MANAGE_ACCOUNT, DIVE_UNIT, DIVE_SCAN, DIVE_DEVICE, DIVE_RECORD_EDIT,
        WATCH_UPGRADE, WATCH_SETTING_CONFIG, WATCH_SETTING_CONFIG_DETAIL, WATCH_SETTING_CONFIG_AUTO_LAP,
        RECORD, RECORD_EVENT, CHAT_TAKE_PICTURE, SUMMARY_INFO, SUMMARY_SELECT, SUMMARY_YEAR, BEST_DOCUMENTARY,
        MESSAGE_NEW, WEB, PERSONAL_EDIT, PICTURE, PHOTOS, MAP, MAP_OSM, LIKE_LIST, RATING, UPLOAD_GPX_TRACKS,
        SHARE_SELECT, SHARE_SELECT_NEW, SHARE_TEXT_TO_FB, NEW_SHARE, EVENT_SHARE,
        RACE_LIST, RACE_RATING_LIST, RACE_DETAIL_NEW, RACE_INFO_MORE, RACE_RECORD_NEW, SETUP_RACE_CONDITION, MY_RACES_LIST,
        GROUP_DETAIL_NEW, GROUP_CREATE, GROUP_CREATE_PRIVACY, GROUP_FUNCTION_ANNOUNCE, GROUP_FUNCTION_APPLICANT,
        GROUP_FUNCTION_CHALLENGE_LIST, GROUP_FUNCTION_INVITE, GROUP_FUNCTION_MEMBERS, GROUP_FUNCTION_NOTIFICATION,
        GROUP_FUNCTION_RANKING, GROUP_FUNCTION_SETUP, CHALLENGE_DETAIL, CHALLENGE_CREATE,
        SHOES_EDIT, NEW_SHOES, NEW_SHOES_EDIT, GOAL_EDIT, GARMIN_CONNECT, MEDAL, CONSECUTIVE_SPORT, PRESENT_APP,
        GPSWATCH, RUNSENSE, FEEDBACK, WEIGHT_MANAGE, DEBUG_INFO, MY_BIKES, RETURN_ORDER,
        MW_MALL_DETAIL, MW_MALL_GROUP_LIST, MW_MALL_MEMBER, MW_MALL_ORDER_LIST, MW_MALL_ORDER_DETAIL,
        MALL_CART, MALL_BILLING_INFO, MALL_PRODUCT_RATING, MALL_SEARCH_PRODUCT, MALL_CONTENT_LIST,
        MALL_ORDER_DETAIL, MY_COUPONS, SEARCH_PRODUCT_NEW
    }

    public static String getName(FragID id)
    {
        // Uses Enum.name, so DIVE_LOGS gives "DIVE_LOGS"; a null id throws NullPointerException.
        return id.name();
    }

    /**
     * A value of the wrong type throws ClassCastException at the cast. A null value passes any
     * cast, so the factory receives null.
     */
    public static Fragment getFragment(FragID id, Object value)
    {
        // Switching on a null id throws NullPointerException before any case runs.
        switch (id)
        {
            case LOGIN:
                return LoginFragment.newInstance();
            case FORGET_PWD:
                return ForgetPwdFragment.newInstance();
            case USER_TERM:
                // Ignores value and always opens the terms address.
                return WebFragment.newInstance(URL_USER_TERM);
            case DASHBOARD:
                // value is passed on unchanged, with no cast.
                return HomeFragment.newInstance(value);
            case DIVE_HOME:
                return DiveHomeFragment.newInstance();
            case DIVE_LOGS:
                return DiveLogsFragment.newInstance();
            case DIVE_MORE:
                return DiveMoreFragment.newInstance();
            case DIVE_MANAGE_ACCOUNT:
                return ResetPwdFragment.newInstance();
            case DIVE_UNIT:
                return DiveUnitSetupFragment.newInstance();
            case DIVE_SCAN:
                return DiveScanFragment.newInstance();
            case DIVE_DEVICE:
                // value must be an MWBleDevice or null.
                return DiveDeviceFragment.newInstance((MWBleDevice) value);
            case DIVE_RECORD_EDIT:
                // value must be a TrainingRecord or null.
                return DiveRecordEditFragment.newInstance((TrainingRecord) value);
            case WATCH_UPGRADE:
                // value must be a byte array or null.
                return WatchUpgradeFragment.newInstance((byte[]) value);
            case WATCH_SETTING_CONFIG:
                // value must be a WatchSettingConfig or null.
                return WatchSettingFragment.newInstance((WatchSettingConfig) value);
            case RECORD:
                // Three shapes are accepted and checked in order: a TrainingRecord, an Integer, or
                // anything else. Anything else, including null, uses the no-argument factory, so
                // passing Integer 5 takes the second branch.
                if (value instanceof TrainingRecord) return RecordFragment.newInstance((TrainingRecord) value);
                if (value instanceof Integer) return RecordFragment.newInstance((Integer) value);
                return RecordFragment.newInstance();
            case RECORD_EVENT:
                // value must be a PopupEvent; RecordEventFragment needs it non-null when its view
                // is created.
                return RecordEventFragment.newInstance((PopupEvent) value);
            case CHAT_TAKE_PICTURE:
                // value must be a String or null.
                return ChatTakePictureFragment.newInstance((String) value);
            case SUMMARY_SELECT:
                // value must be a RecordSummaryData; SummarySelectFragment reads its year and
                // month when its view is created.
                return SummarySelectFragment.newInstance((RecordSummaryData) value);
            case MESSAGE_NEW:
                // value must be a MyMessageChannel or null.
                return MyMessageFragment.newInstance((MyMessageChannel) value);
            case WEB:
                // Unlike USER_TERM, the address comes from the caller's value.
                return WebFragment.newInstance((String) value);
            case PERSONAL_EDIT:
                return PersonalEditFragment.newInstance();
            case EVENT_SHARE:
                // A TrainingRecord goes to one factory. Anything else is cast to String, so
                // another type throws ClassCastException and null reaches the String factory.
                if (value instanceof TrainingRecord) return EventShareFragment.newInstance((TrainingRecord) value);
                return EventShareFragment.newInstance((String) value);
            case RACE_LIST:
                // This case and the constructor-built cases below ignore value.
                return new RaceListFragmentNew();
            case CHALLENGE_DETAIL:
                // value must be a String or null.
                return GroupChallengeDetailFragment.newInstance((String) value);
            case FEEDBACK:
                return FeedbackHistoryFragment.newInstance();
            case RETURN_ORDER:
                // value must be a boxed Long; an Integer object throws ClassCastException here
                // even though its number would fit.
                return ReturnOrderFragment.newInstance((Long) value);
            case RACE_RATING_LIST:
                return new RaceRatingFragmentNew();
            case RACE_DETAIL_NEW:
                return new RaceDetailFragmentNew();
            case GROUP_FUNCTION_ANNOUNCE:
                return new GroupAnnounceFragment();
            case GROUP_FUNCTION_CHALLENGE_LIST:
                return new GroupChallengeListFragment();
            case MW_MALL_DETAIL:
                return new MallProductDetailFragmentNew();
            case MW_MALL_GROUP_LIST:
                return new MwMallContentFragment();
            // Every FragID without a case, such as LOGIN_MW, SIGNUP or WALL, gives null.
            default:
                return null;
        }
    }
}
