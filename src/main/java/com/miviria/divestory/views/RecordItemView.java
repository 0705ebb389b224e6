/*
 * Builds and fills the on-screen card for one training record, used both as a list row and, in
 * detail mode, as a full record page. The constructor inflates a layout or takes a recycled one,
 * findViews caches its children in a ViewHolder, and initViews then writes every field from the
 * TrainingRecord, branching on workout type, viewer unit and whether the viewer owns the record.
 * In detail mode initViews also draws pace and lap tables, heart-rate and dive charts, and starts
 * background tasks (waypoint loading, Gomore data) whose callbacks add the altitude and
 * training-effect charts later. User actions go to background tasks for likes and comments, to
 * fragment switches on MWMainActivity, or to the host through the Event interface. The parent's
 * context is cast to MWMainActivity in click handlers, so it must be that activity.
 */
package com.miviria.divestory.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.gms.maps.model.LatLng;
import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.contents.Training;
import com.miviria.divestory.datas.DivePoint;
import com.miviria.divestory.datas.GomoreData;
import com.miviria.divestory.datas.Like;
import com.miviria.divestory.datas.LikeInfo;
import com.miviria.divestory.datas.TrainingRecord;
import com.miviria.divestory.frgs.CommentEditDlgFragment;
import com.miviria.divestory.frgs.utils.AddCommentToRecordTask;
import com.miviria.divestory.frgs.utils.FragUtils;
import com.miviria.divestory.frgs.utils.GetGomoreDataTask;
import com.miviria.divestory.frgs.utils.SetRecordLikeTask;
import com.miviria.divestory.frgs.utils.TrLoadWPTTask;
import com.miviria.divestory.utils.MWStringMgr;
import com.miviria.divestory.utils.UtilsMgr;
import com.miviria.divestory.utils.consts.Consts;
import com.miviria.divestory.views.ImageViews.BezelImageView;
import com.miviria.divestory.views.utils.CustomLineChartNew;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One instance is made per bound record. It keeps the record, the viewer's id, name, icon and
 * unit, and the mode flag, and every method reads these fields rather than parameters. Nearly all
 * methods write into views held by viewHolder, so findViews must have run for the current root
 * before any of them is called.
 */
public class RecordItemView {
    private static final String TAG = "RecordItemView";
    /**
     * Set to TRUE, so every log call guarded by it is written, including the pace summary string,
     * the photo action traces and the altitude chart decisions.
     */
    private static final Boolean DEBUG = Boolean.TRUE;
    /**
     * Upper bound on how many per-kilometre entries initViews writes into the one-line pace
     * summary; a record with 150 kilometre laps lists only the first 100.
     */
    private static final Integer DISPLAY_PACE_LIMIT = 100;

    /**
     * Host callbacks for actions this view cannot finish itself. The photo callbacks receive this
     * view as well as the record, so the host can call back into it (for example
     * refreshCommentView or prepareLeaveComment) once the user has picked or taken an image.
     */
    static public interface Event {
        public void choosePhoto(final TrainingRecord tr, final RecordItemView ri);

        public void takePicture(final TrainingRecord tr, final RecordItemView ri);

        public void doFBUpload(Training t);
    }

    /**
     * Cached child views. In list mode the holder is stored on the root's tag so a recycled row
     * reuses it without new lookups; in detail mode a fresh holder is built and filled on every
     * construction.
     */
    private ViewHolder viewHolder;
    /**
     * Altitude profile chart, created by createAltitudeChart only after the waypoint task reports
     * success, then added to the altitude layout.
     */
    CustomLineChartNew customLineChartNew;
    /**
     * Depth chart for dive records, created by createDiveChart in detail mode when the analysis
     * holds dive points.
     */
    CustomLineChartNew diveChart;
    MWStringMgr _str_mgr;
    Context context;

    RelativeLayout _parent_layout;
    TrainingRecord _tr;
    /**
     * Id of the viewing user. It is compared with the record owner's id to show owner-only
     * controls: rating add and edit, the heart-rate zone chart, and an unhidden map for records
     * with a restricted view level.
     */
    long _user_id;
    String _user_name, _user_icon_url;
    /**
     * Distance unit of the viewer: 1 selects kilometres; other values fall into the mile branches,
     * which scale by 0.621371192, and the detail table code checks for 2 explicitly when picking
     * mile laps.
     */
    int _user_unit;
    /**
     * When true, the detail layout is used, detail-only views are looked up, and the tables,
     * charts, map info and description are drawn.
     */
    boolean _detail_mode;
    Event _evt;

    private int win_width = 0;
    /**
     * Last Gomore result passed to refreshGomoreChart; stays null until that asynchronous fetch
     * succeeds with a non-null result.
     */
    private GomoreData gomoreData = null;
    /**
     * Format for a distance with two decimals, e.g. 10.456 becomes 10.46; callers append the unit
     * string themselves.
     */
    String distanceFormat = "%1$.2f";
    /**
     * Lets the anonymous action listener hand this object to the Event callbacks, since this
     * inside the listener refers to the listener.
     */
    private RecordItemView currentView = this;
    /**
     * Training snapshot built once by getTraining and then reused by every later share from this
     * instance.
     */
    private Training mTraining;

    /**
     * Workout type 22 is the type this class renders with the dive layout, the dive upload label,
     * the dive info text and the dive chart.
     */
    private boolean isDiveRecord() {
        return _tr._workout_type == 22;
    }

    /**
     * Returns the root layout, which is either newly inflated or the recycled convertView passed
     * to the constructor.
     */
    public View getView() {
        return _parent_layout;
    }

    /**
     * Stores all inputs in fields first, then picks the root and holder, then binds. The list path
     * reuses the holder from convertView's tag, so a recycled convertView must come from this
     * class in list mode; otherwise the cast or the later view access fails. The detail path
     * ignores any tag and always looks views up again.
     */
    public RecordItemView(Event evt, ViewGroup parent, View convertView,
                          TrainingRecord tr, long user_id, String user_name, String user_icon_url,
                          int user_unit, MWStringMgr str_mgr,
                          boolean detail_mode) {
        _evt = evt;
        _tr = tr;
        _user_id = user_id;
        _user_name = user_name;
        _user_icon_url = user_icon_url;
        _user_unit = user_unit;
        _str_mgr = str_mgr;
        _detail_mode = detail_mode;

        // Kept for resource lookups and for the MWMainActivity casts in click handlers, so the
        // parent must belong to that activity.
        context = parent.getContext();
        // Detail mode builds a new holder each time and never stores it on the tag, so findViews
        // runs even for a recycled root.
        if (_detail_mode) {
            viewHolder = new ViewHolder();
            if (convertView == null) {
                _parent_layout = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_daily_record_detail, null);
            } else {
                _parent_layout = (RelativeLayout) convertView;
            }
            findViews();
        } else {
            // Only a freshly inflated list row runs findViews and sets the tag; a recycled row
            // skips all lookups and trusts the stored holder.
            if (convertView == null) {
                _parent_layout = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_daily_record, null);
                viewHolder = new ViewHolder();
                findViews();
                _parent_layout.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                _parent_layout = (RelativeLayout) convertView;
            }
        }
        // initViews runs last because it needs every field and the holder set above; it returns at
        // once for a null record and then leaves a recycled view's old content in place.
        initViews();
    }

    /**
     * Looks up every child view by id into the holder. Views needed only in detail mode are
     * fetched only when _detail_mode is true, so in list mode those holder fields stay null and
     * any code touching them has to sit behind a detail-mode check or a null check.
     */
    void findViews() {
        viewHolder.medal = _parent_layout.findViewById(R.id.dailyRecordItem_medal);
        viewHolder.profileImage = _parent_layout.findViewById(R.id.dailyRecordItem_profileImage);
        viewHolder.profileText = _parent_layout.findViewById(R.id.dailyRecordItem_profileText);
        viewHolder.statusLayout = _parent_layout.findViewById(R.id.dailyRecordItem_statusLayout);
        viewHolder.statusImage = _parent_layout.findViewById(R.id.dailyRecordItem_statusImage);
        viewHolder.statusText = _parent_layout.findViewById(R.id.dailyRecordItem_statusText);
        viewHolder.uploadTime = _parent_layout.findViewById(R.id.dailyRecordItem_uploadTime);
        viewHolder.uploadType = _parent_layout.findViewById(R.id.dailyRecordItem_uploadType);
        viewHolder.diveInfo = _parent_layout.findViewById(R.id.dailyRecordItem_diveInfo);
        viewHolder.raceSummaryLayout = _parent_layout.findViewById(R.id.dailyRecordItem_raceSummaryLayout);
        viewHolder.raceName = _parent_layout.findViewById(R.id.dailyRecordItem_raceName);
        viewHolder.raceDistance = _parent_layout.findViewById(R.id.dailyRecordItem_raceDistance);
        viewHolder.raceDistanceUnit = _parent_layout.findViewById(R.id.dailyRecordItem_raceDistanceUnit);
        viewHolder.raceTime = _parent_layout.findViewById(R.id.dailyRecordItem_raceTime);
        viewHolder.racePace = _parent_layout.findViewById(R.id.dailyRecordItem_racePace);
        viewHolder.raceUnit = _parent_layout.findViewById(R.id.dailyRecordItem_racePaceUnit);
        viewHolder.recordSummaryLayout = _parent_layout.findViewById(R.id.dailyRecordItem_recordSummaryLayout);
        viewHolder.typeImage = _parent_layout.findViewById(R.id.dailyRecordItem_typeImage);
        viewHolder.distance = _parent_layout.findViewById(R.id.dailyRecordItem_distance);
        viewHolder.pipe1 = _parent_layout.findViewById(R.id.dailyRecordItem_pipe1);
        viewHolder.time = _parent_layout.findViewById(R.id.dailyRecordItem_time);
        viewHolder.pace = _parent_layout.findViewById(R.id.dailyRecordItem_pace);
        viewHolder.detailText = _parent_layout.findViewById(R.id.dailyRecordItem_detailText);
        viewHolder.textViewDate = _parent_layout.findViewById(R.id.dailyRecordItem_date);
        viewHolder.layoutRatingScoreFrame = _parent_layout.findViewById(R.id.dailyRecordItem_scoreFrame);
        viewHolder.ratingBarRatingScore = _parent_layout.findViewById(R.id.dailyRecordItem_ratingScore);
        viewHolder.textViewRatingComment = _parent_layout.findViewById(R.id.dailyRecordItem_ratingComment);
        viewHolder.textViewCommentModify = _parent_layout.findViewById(R.id.dailyRecordItem_ratingCommentModify);
        viewHolder.layoutAddRating = _parent_layout.findViewById(R.id.dailyRecordItem_AddRating);
        viewHolder.textViewRacePlanDeclaration = _parent_layout.findViewById(R.id.dailyRecordItem_racePlanDeclaration);
        viewHolder.paceSummary = _parent_layout.findViewById(R.id.dailyRecordItem_paceSummary);
        viewHolder.monthLayout = _parent_layout.findViewById(R.id.dailyRecordItem_monthLayout);
        viewHolder.monthText = _parent_layout.findViewById(R.id.dailyRecordItem_monthText);
        viewHolder.monthValue = _parent_layout.findViewById(R.id.dailyRecordItem_monthValue);
        viewHolder.monthValueUnit = _parent_layout.findViewById(R.id.dailyRecordItem_monthValueUnit);
        viewHolder.goalLayout = _parent_layout.findViewById(R.id.dailyRecordItem_goalLayout);
        viewHolder.goalText = _parent_layout.findViewById(R.id.dailyRecordItem_goalText);
        viewHolder.equipLayout = _parent_layout.findViewById(R.id.dailyRecordItem_equipLayout);
        viewHolder.equipImage = _parent_layout.findViewById(R.id.dailyRecordItem_equipImage);
        viewHolder.equipText = _parent_layout.findViewById(R.id.dailyRecordItem_equipText);
        viewHolder.equipValue = _parent_layout.findViewById(R.id.dailyRecordItem_equipValue);
        viewHolder.descText = _parent_layout.findViewById(R.id.dailyRecordItem_descText);
        viewHolder.multiSportLayout = _parent_layout.findViewById(R.id.dailyRecordItem_multiSportLayout);
        viewHolder.picLayout = _parent_layout.findViewById(R.id.dailyRecordItem_picLayout);
        viewHolder.pic1 = _parent_layout.findViewById(R.id.dailyRecordItem_pic1);
        viewHolder.pic2Layout = _parent_layout.findViewById(R.id.dailyRecordItem_pic2Layout);
        viewHolder.pic2 = _parent_layout.findViewById(R.id.dailyRecordItem_pic2);
        viewHolder.pic3Layout = _parent_layout.findViewById(R.id.dailyRecordItem_pic3Layout);
        viewHolder.pic3 = _parent_layout.findViewById(R.id.dailyRecordItem_pic3);
        viewHolder.morePic = _parent_layout.findViewById(R.id.dailyRecordItem_morePic);
        viewHolder.layoutGoRace = _parent_layout.findViewById(R.id.dailyRecordItem_goRaceLayout);
        viewHolder.imageViewGoRace = _parent_layout.findViewById(R.id.dailyRecordItem_goRace);

        // These ids are looked up only for the detail layout; in list mode the fields stay null.
        if (_detail_mode) {
            // tables
            viewHolder.layoutGomore = _parent_layout.findViewById(R.id.dailyRecordItem_gomoreFrame);
            viewHolder.tableLayout = _parent_layout.findViewById(R.id.dailyRecordItem_tableLayout);
            viewHolder.paceTableLayout = _parent_layout.findViewById(R.id.dailyRecordItem_paceTableLayout);
            viewHolder.paceTableRowLayout = _parent_layout.findViewById(R.id.dailyRecordItem_paceTableRowLayout);
            viewHolder.morePaceRow = _parent_layout.findViewById(R.id.dailyRecordItem_morePaceRow);
            viewHolder.lapTableLayout = _parent_layout.findViewById(R.id.dailyRecordItem_lapTableLayout);
            viewHolder.lapTableRowLayout = _parent_layout.findViewById(R.id.dailyRecordItem_lapTableRowLayout);
            viewHolder.moreLapRow = _parent_layout.findViewById(R.id.dailyRecordItem_moreLapRow);
            // marker
            viewHolder.mapInfoLayout = _parent_layout.findViewById(R.id.dailyRecordItem_mapInfoLayout);
            viewHolder.hideMapText = _parent_layout.findViewById(R.id.dailyRecordItem_hideMapText);
            viewHolder.mapLayout = _parent_layout.findViewById(R.id.dailyRecordItem_mapLayout);
            viewHolder.fakeMap = _parent_layout.findViewById(R.id.dailyRecordItem_fakeMap);
            // chart
            viewHolder.layoutAltitude = _parent_layout.findViewById(R.id.dailyRecordItem_layoutAltitude);
            viewHolder.horizontalBarChart = _parent_layout.findViewById(R.id.dailyRecordItem_horizontalBarChart);
            viewHolder.chartDescriptionLayout = _parent_layout.findViewById(R.id.dailyRecordItem_chartDescriptionLayout);
            viewHolder.chartTitle1 = _parent_layout.findViewById(R.id.dailyRecordItem_chartTitle1);
            viewHolder.chartTitle2 = _parent_layout.findViewById(R.id.dailyRecordItem_chartTitle2);
            viewHolder.chartTitle3 = _parent_layout.findViewById(R.id.dailyRecordItem_chartTitle3);
            viewHolder.chartTitle4 = _parent_layout.findViewById(R.id.dailyRecordItem_chartTitle4);
            viewHolder.chartTitle5 = _parent_layout.findViewById(R.id.dailyRecordItem_chartTitle5);
            viewHolder.chartDescription1 = _parent_layout.findViewById(R.id.dailyRecordItem_chartDescription1);
            viewHolder.chartDescription2 = _parent_layout.findViewById(R.id.dailyRecordItem_chartDescription2);
            viewHolder.chartDescription3 = _parent_layout.findViewById(R.id.dailyRecordItem_chartDescription3);
            viewHolder.chartDescription4 = _parent_layout.findViewById(R.id.dailyRecordItem_chartDescription4);
            viewHolder.chartDescription5 = _parent_layout.findViewById(R.id.dailyRecordItem_chartDescription5);
            viewHolder.horizontalBarChartDescription = _parent_layout.findViewById(R.id.dailyRecordItem_horizontalBarChartDescription);
            viewHolder.lineChart  = _parent_layout.findViewById(R.id.dailyRecordItem_lineChart);
            viewHolder.lineChartHr = _parent_layout.findViewById(R.id.dailyRecordItem_lineChartNew);
            viewHolder.hrMinChartTitle = _parent_layout.findViewById(R.id.dailyRecordItem_hrMinChartTitle);
            viewHolder.hrMinChart = _parent_layout.findViewById(R.id.dailyRecordItem_hrMinChart);
        }

        // Dive style item
        viewHolder.layoutOld = _parent_layout.findViewById(R.id.dailyRecordItem);
        viewHolder.layoutFrameNew = _parent_layout.findViewById(R.id.dailyRecordItem_frame);
        viewHolder.profileImageNew = _parent_layout.findViewById(R.id.dailyRecordItem_profileImageNew);
        viewHolder.profileTextNew = _parent_layout.findViewById(R.id.dailyRecordItem_profileTextNew);
        viewHolder.statusLayoutNew = _parent_layout.findViewById(R.id.dailyRecordItem_statusLayoutNew);
        viewHolder.statusImageNew = _parent_layout.findViewById(R.id.dailyRecordItem_statusImageNew);
        viewHolder.statusTextNew = _parent_layout.findViewById(R.id.dailyRecordItem_statusTextNew);
        viewHolder.uploadTimeNew = _parent_layout.findViewById(R.id.dailyRecordItem_uploadTimeNew);
        viewHolder.uploadTypeNew = _parent_layout.findViewById(R.id.dailyRecordItem_uploadTypeNew);
        viewHolder.layoutDiveChart = _parent_layout.findViewById(R.id.dailyRecordItem_layoutDiveChart);
        viewHolder.textViewMaxDepth = _parent_layout.findViewById(R.id.dailyRecordItem_maxDepth);
        viewHolder.textViewTemperature = _parent_layout.findViewById(R.id.dailyRecordItem_temperature);
        viewHolder.textViewTotalTime = _parent_layout.findViewById(R.id.dailyRecordItem_totalTime);
        viewHolder.textViewLogIndex = _parent_layout.findViewById(R.id.dailyRecordItem_logIndex);
        viewHolder.textViewPlace = _parent_layout.findViewById(R.id.dailyRecordItem_place);
        viewHolder.textViewDiveType = _parent_layout.findViewById(R.id.dailyRecordItem_diveType);
        // Like, comment, photo and detail actions all come through this custom view; initViews
        // binds it to the record and installs one listener for all of them.
        viewHolder.actionLikeCommentView = _parent_layout.findViewById(R.id.dailyRecordItem_actionView);
    }

    /**
     * Does nothing unless both a record and a host callback exist; otherwise passes the host the
     * cached Training snapshot.
     */
    void doFbShare() {
        if (_tr != null && _evt != null)
            _evt.doFBUpload(getTraining());
    }

    /**
     * Copies the record's fields into a new Training on first use and returns the same object
     * afterwards, so changes made to _tr after the first share are not carried into later shares
     * from this view.
     */
    private Training getTraining() {
        if (mTraining == null) {
            mTraining = new Training(2);
            mTraining.setTrStatus(Training.TR_STATUS_UPLOADED);
            mTraining.setRid(_tr._id);
            mTraining.setWorkoutType(_tr._workout_type);
            mTraining.setCondType(_tr._cond_type);
            // The time difference comes from the device's current setting at share time, not from
            // anything stored with the record.
            mTraining.setTimeDiff(Consts.getCurrentTimeDiff());
            mTraining.setDateTime(_tr._date_time_utc);
            mTraining.setDistance(_tr._distance_km);
            mTraining.setInterval(_tr._time_interval);
            mTraining.setStatus(_tr._status);
            mTraining.setWeather(_tr._weather);
            mTraining.setPlace(_tr._place);
            mTraining.setViewLevel(_tr._view_level);
            mTraining.setShoesId(_tr._shoed_id);
            mTraining.setDescription(_tr._description);
            mTraining.setFBShareDsc(_tr._fb_share_dsc);
            // Photos are copied only when the list is non-empty; otherwise the Training keeps
            // whatever photo items its constructor gave it.
            if (_tr._photos != null && _tr._photos.size() > 0)
                mTraining.setPhotoItems(_tr._photos);
            mTraining.setHasMap(_tr.hasMap);
        }
        return mTraining;
    }

    /**
     * Appends pace table rows with indices from start_row up to but not including end_row, with an
     * optional header. Running-like types show distance, pace per km or mile, and per-km heart
     * rate or running total time; bike types show distance, speed and slope. The method is called
     * once for the first rows and again from the expand button for the rest, so it must rebuild
     * the running total for rows it does not draw.
     */
    final void drawPaceTable(int start_row, int end_row, boolean show_title) {
        DecimalFormat twoDForm = new DecimalFormat("0.0");
        int total_sec = 0;
        // Sums the lap times of all rows before start_row so the accumulated-time column continues
        // correctly when the expand button draws rows 10 onward; for the first call start_row is 0
        // and the sum stays 0.
        for (int i = 0; i < start_row; ++i) {
            if (_user_unit == 1) {
                total_sec += (int) _tr._ana.lap_time_km[i];
            } else total_sec += (int) _tr._ana.lap_time_mi[i];
        }

        // The header row reuses the row layout with tinted backgrounds; the unit text in it
        // follows the viewer's unit.
        if (show_title) {
            RelativeLayout pacetable_item = (RelativeLayout) LayoutInflater.from(_parent_layout.getContext()).inflate(R.layout.subitem_daily_record_pacetable, null);
            TextView col0 = pacetable_item.findViewById(R.id.pacetable_col0);
            TextView col1 = pacetable_item.findViewById(R.id.pacetable_col1);
            TextView col2 = pacetable_item.findViewById(R.id.pacetable_col2);
            // Running-like types (0, 1, 2, 3, 6, 12) and the bike types (7, 11) get different
            // headers; for any other type the header is built but never added.
            switch (_tr._workout_type) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 6:
                case 12:
                    col0.setBackgroundResource(R.color.logo_yellow);
                    col0.getBackground().setAlpha(100);
                    col1.setBackgroundResource(R.color.logo_yellow);
                    col1.getBackground().setAlpha(50);
                    col2.setBackgroundResource(R.color.logo_yellow);
                    col2.getBackground().setAlpha(100);
                    if (_user_unit == 1) {
                        col0.setText(_str_mgr.getString(R.string.dist) + "\n(km)");
                        col1.setText(_str_mgr.getString(R.string.pace) + "\n(/km)");
                    } else {
                        col0.setText(_str_mgr.getString(R.string.dist) + "\n(mi)");
                        col1.setText(_str_mgr.getString(R.string.pace) + "\n(/mi)");
                    }
                    col2.setLines(2);

                    // The third heading uses the same test as the data rows below, so heading and
                    // cells agree: heart rate when per-km values exist, accumulated time
                    // otherwise.
                    if (_tr.hrKmBpm != null && _tr.hrKmBpm.length() > 0) {
                        col2.setText(context.getString(R.string.avg_heart_rate));
                    } else {
                        col2.setText(_str_mgr.getString(R.string.accumulate_time));
                    }


                    viewHolder.paceTableRowLayout.addView(pacetable_item);
                    break;
                case 7:
                case 11:
                    col0.setBackgroundResource(R.color.logo_yellow);
                    col0.getBackground().setAlpha(100);
                    col1.setBackgroundResource(R.color.logo_yellow);
                    col1.getBackground().setAlpha(50);
                    col2.setBackgroundResource(R.color.logo_yellow);
                    col2.getBackground().setAlpha(100);
                    if (_user_unit == 1) {
                        col0.setText(_str_mgr.getString(R.string.dist) + "\n(km)");
                        col1.setText(_str_mgr.getString(R.string.pace) + "\n(km/h)");
                    } else {
                        col0.setText(_str_mgr.getString(R.string.dist) + "\n(mi)");
                        col1.setText(_str_mgr.getString(R.string.pace) + "\n(mph)");
                    }
                    col2.setLines(2);
                    col2.setText(_str_mgr.getString(R.string.slope) + "\n(%)");
                    viewHolder.paceTableRowLayout.addView(pacetable_item);
                    break;
            }
        }

        // Each row is a new inflated layout; nothing here removes earlier rows, so initViews
        // clears the row container before the first call.
        for (int i = start_row; i < end_row; ++i) {
            RelativeLayout pacetable_item = (RelativeLayout) LayoutInflater.from(_parent_layout.getContext()).inflate(R.layout.subitem_daily_record_pacetable, null);
            TextView col0 = pacetable_item.findViewById(R.id.pacetable_col0);
            TextView col1 = pacetable_item.findViewById(R.id.pacetable_col1);
            TextView col2 = pacetable_item.findViewById(R.id.pacetable_col2);
            switch (_tr._workout_type) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 6:
                case 12:
                    // Rows past the end of the km lap array are skipped, so an end_row larger than
                    // the lap count adds nothing extra.
                    if (i < _tr._ana.lap_time_km.length) {
                        if (_user_unit == 1) {
                            // Every row but the last is labelled with its ordinal; the last one
                            // shows the total distance with one decimal, e.g. 10.46 km shows as
                            // 10.5.
                            if (i != _tr._ana.lap_time_km.length - 1)
                                col0.setText(String.valueOf(i + 1));
                            else col0.setText(twoDForm.format(_tr._ana.total_distance));
                            col0.getBackground().setAlpha(30);

                            String pace_str = "";
                            if (i == _tr._ana.lap_time_km.length - 1) {
                                // The last km row covers only the fractional remainder of the
                                // total distance, so its lap time is divided by that fraction to
                                // get a per-km pace. Example: 10.5 km total and a 150 s last lap
                                // over 0.5 km gives 300 s/km, shown as 05'00". The pace string is
                                // built from whole seconds after truncation. A whole-km total makes
                                // the last row a full km.
                                double last_lap_km = _tr._ana.total_distance % 1.0;
                                if (last_lap_km == 0) last_lap_km = 1.0;
                                int avg_pace_final = (int) (_tr._ana.lap_time_km[i] / last_lap_km);
                                pace_str = String.format("%1$02d'%2$02d\"", avg_pace_final / 60, avg_pace_final % 60);
                            } else {
                                // A full lap's pace is its seconds split into minutes and seconds,
                                // e.g. a 325 s lap shows as 05'25".
                                pace_str = String.format("%1$02d'%2$02d\"", (int) (_tr._ana.lap_time_km[i] / 60), (int) (_tr._ana.lap_time_km[i] % 60));
                            }
                            col1.setText(pace_str);

                            // The compound assignment narrows the long lap time to int, matching
                            // the int running total passed to Consts.strTime.
                            total_sec += _tr._ana.lap_time_km[i];
                            // When per-km heart rates exist, the value at the same row index is
                            // shown; optString yields an empty string if the array is shorter than
                            // the lap list.
                            if (_tr.hrKmBpm != null && _tr.hrKmBpm.length() > 0) {
                                col2.setText(_tr.hrKmBpm.optString(i));
                            } else {
                                col2.setText(Consts.strTime(total_sec));
                            }
                        } else {
                            // Mile rows mirror the km rows but read the mile lap array and convert
                            // the total distance for the last label.
                            if (i != _tr._ana.lap_time_mi.length - 1)
                                col0.setText(String.valueOf(i + 1));
                            else col0.setText(twoDForm.format(_tr._ana.total_distance * 0.621371192));
                            col0.getBackground().setAlpha(30);

                            String pace_str = "";
                            if (i == _tr._ana.lap_time_mi.length - 1) {
                                // The last mile row's fraction is the remainder of the converted
                                // total; for 10 km that is 6.2137 mi, leaving 0.2137, so a 60 s
                                // last lap gives 280 s per mile and shows as 04'40".
                                double last_lap_mi = _tr._ana.total_distance * 0.621371192 % 1.0;
                                int avg_pace_final = (int) (_tr._ana.lap_time_mi[i] / last_lap_mi);
                                pace_str = String.format("%1$02d'%2$02d\"", avg_pace_final / 60, avg_pace_final % 60);
                            } else {
                                pace_str = String.format("%1$02d'%2$02d\"", (int) (_tr._ana.lap_time_mi[i] / 60), (int) (_tr._ana.lap_time_mi[i] % 60));
                            }
                            col1.setText(pace_str);

                            total_sec += _tr._ana.lap_time_mi[i];
                            if (_tr.hrKmBpm != null && _tr.hrKmBpm.length() > 0) {
                                col2.setText(_tr.hrKmBpm.optString(i));
                            } else {
                                col2.setText(Consts.strTime(total_sec));
                            }
                        }
                        viewHolder.paceTableRowLayout.addView(pacetable_item);
                    }
                    break;
                case 7:
                case 11: {
                    // cycling rows are listed only when more than 10 rows are requested
                    if (end_row > 10) {
                        if (i < _tr._ana.lap_time_km.length) {

                            if (_user_unit == 1) {
                                if (i != _tr._ana.lap_time_km.length - 1)
                                    col0.setText(String.valueOf(i + 1));
                                else col0.setText(twoDForm.format(_tr._ana.total_distance));
                                col0.getBackground().setAlpha(30);

                                // Speed in km/h is 3600 divided by the seconds for that km, e.g. a
                                // 120 s km gives 30.0.
                                col1.setText(twoDForm.format(3600.0 / _tr._ana.lap_time_km[i]));


                                // Slope text and its colour come from the waypoint arrays at the
                                // same index, so those arrays need at least as many entries as the
                                // rows drawn; the tag string is parsed by Color.parseColor and
                                // must be a colour it accepts, such as a #RRGGBB value.
                                col2.setText(twoDForm.format(_tr._wpt._slope[i]) + " %");
                                col2.setBackgroundColor(Color.parseColor(_tr._wpt._slope_tag[i]));
                                col2.getBackground().setAlpha(90);
                            } else {
                                if (i != _tr._ana.lap_time_mi.length - 1)
                                    col0.setText(String.valueOf(i + 1));
                                else col0.setText(twoDForm.format(_tr._ana.total_distance * 0.621371192));
                                col0.getBackground().setAlpha(30);
                                col1.setText(twoDForm.format(3600.0 / _tr._ana.lap_time_mi[i]));
                                col2.setText("-");
                            }
                            viewHolder.paceTableRowLayout.addView(pacetable_item);
                        }
                    } else {
                        viewHolder.paceTableLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Appends lap rows with indices from start_row up to but not including end_row. Each row shows
     * the lap number, its time and distance, and its pace or speed, compared with the reference
     * lap min_lap that initViews picked as the fastest. Like the pace table it is called twice
     * when there are more than ten laps.
     */
    final void drawLapTable(int start_row, int end_row, int min_lap, boolean show_title) {
        DecimalFormat threeDForm = new DecimalFormat("0.00");
        // Reference pace in seconds per km of the chosen lap, e.g. 300 s over 1.2 km gives 250.
        int pacekm = (int) (_tr._ana.lap_time_ary[min_lap] / _tr._ana.lap_dist_ary[min_lap]);

        if (show_title) {
            RelativeLayout laptable_item = (RelativeLayout) LayoutInflater.from(_parent_layout.getContext()).inflate(R.layout.subitem_daily_record_laptable, null);
            TextView col0 = laptable_item.findViewById(R.id.laptable_col0);
            TextView col1 = laptable_item.findViewById(R.id.laptable_col1);
            TextView col2 = laptable_item.findViewById(R.id.laptable_col2);
            col0.setBackgroundResource(R.color.pt_lap_title_bg);
            col0.getBackground().setAlpha(100);
            col0.setText(R.string.lap_count);
            col1.setBackgroundResource(R.color.pt_time_dist_title_bg);
            col1.getBackground().setAlpha(50);
            col1.setText(R.string.time_dist);
            col2.setBackgroundResource(R.color.pt_pace_title_bg);
            col2.getBackground().setAlpha(100);
            col2.setText(R.string.pace_difference);
            // The header is built for every call with show_title, but added only for the listed
            // workout types.
            switch (_tr._workout_type) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 6:
                case 7:
                case 8:
                case 11:
                case 12:
                    viewHolder.lapTableRowLayout.addView(laptable_item);
                    break;
            }
        }

        // For workout type 8 the reference pace is divided by 10, turning seconds per km into
        // seconds per 100 m, e.g. 1500 becomes 150; the swim rows divide their own pace the same
        // way so both sides stay comparable.
        if (_tr._workout_type == 8) pacekm = pacekm / 10;
        for (int i = start_row; i < end_row; ++i) {
            RelativeLayout laptable_item = (RelativeLayout) LayoutInflater.from(_parent_layout.getContext()).inflate(R.layout.subitem_daily_record_laptable, null);
            TextView col0 = laptable_item.findViewById(R.id.laptable_col0);
            TextView col1 = laptable_item.findViewById(R.id.laptable_col1);
            TextView col2 = laptable_item.findViewById(R.id.laptable_col2);
            // Lap numbers are 1-based and set before the type switch, on rows that may not be
            // added.
            col0.setText(String.valueOf(i + 1));
            col0.getBackground().setAlpha(30);
            String minuTime = "";
            switch (_tr._workout_type) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 6:
                case 12:
                    if (i < _tr._ana.lap_time_ary.length) {
                        // A positive difference means slower than the reference lap; zero means it
                        // matches the reference pace, which the reference lap itself always does.
                        int paceSec = (int) (_tr._ana.lap_time_ary[i] / _tr._ana.lap_dist_ary[i]);
                        int minusSec = paceSec - pacekm;
                        if (_user_unit == 1) {
                            // The middle column reads minutes and seconds, then the lap distance
                            // in metres truncated, e.g. 305 s over 1.0 km gives 05'05" / 1000.
                            col1.setText(String.format("%1$02d'%2$02d\"", (int) (_tr._ana.lap_time_ary[i] / 60), (int) (_tr._ana.lap_time_ary[i] % 60)) + " / " + String.valueOf((int) (_tr._ana.lap_dist_ary[i] * 1000)));
                        } else {
                            // For miles the distance figure is the km distance times 0.621371192
                            // times 1000, and pace and difference are divided by 0.621371192 to
                            // become seconds per mile, e.g. 300 s per km gives 482.
                            col1.setText(String.format("%1$02d'%2$02d\"", (int) (_tr._ana.lap_time_ary[i] / 60), (int) (_tr._ana.lap_time_ary[i] % 60)) + " / " + String.valueOf((int) (_tr._ana.lap_dist_ary[i] * 0.621371192 * 1000)));
                            paceSec = (int) (paceSec / 0.621371192);
                            minusSec = (int) (minusSec / 0.621371192);
                        }
                        // Only slower laps get a "(+mm'ss")" suffix; a faster lap shows its pace
                        // with no suffix, and the matching lap gets the highlighted background
                        // with white text.
                        if (minusSec > 0) {
                            minuTime = " (+" + String.format("%1$02d'%2$02d\"", minusSec / 60, minusSec % 60) + ")";
                        } else if (minusSec == 0) {
                            col2.setBackgroundResource(R.color.pt_min_pace_bg);
                            col2.setTextColor(Color.parseColor("#ffffff"));
                        }
                        // A lap with no distance shows a dash instead of a pace.
                        if (_tr._ana.lap_dist_ary[i] > 0)
                            col2.setText(String.format("%1$02d'%2$02d\"", paceSec / 60, paceSec % 60) + minuTime);
                        else col2.setText("-");
                        viewHolder.lapTableRowLayout.addView(laptable_item);
                    }
                    break;
                case 7:
                case 11:
                    if (i < _tr._ana.lap_time_ary.length) {
                        // Bike laps compare speeds instead of paces: 3600 divided by seconds per
                        // km gives km/h. Example: a lap at 150 s per km is 24 km/h, the reference
                        // at 120 s per km is 30 km/h, so the difference is -6 and the cell reads
                        // 24.00 (-6.00).
                        int paceSec = (int) (_tr._ana.lap_time_ary[i] / _tr._ana.lap_dist_ary[i]);

                        double bike_pacekm = 3600.0 / (paceSec);
                        double bike_pacekm_ref = 3600.0 / (pacekm);
                        double bike_dpacekm = bike_pacekm - bike_pacekm_ref;

                        if (_user_unit == 1) {
                            col1.setText(String.format("%1$02d'%2$02d\"", (int) (_tr._ana.lap_time_ary[i] / 60), (int) (_tr._ana.lap_time_ary[i] % 60)) + " / " + String.valueOf((int) (_tr._ana.lap_dist_ary[i] * 1000)));
                        } else {
                            col1.setText(String.format("%1$02d'%2$02d\"", (int) (_tr._ana.lap_time_ary[i] / 60), (int) (_tr._ana.lap_time_ary[i] % 60)) + " / " + String.valueOf((int) (_tr._ana.lap_dist_ary[i] * 0.621371192 * 1000)));
                            // In miles both the speed and its difference are scaled by 0.621371192
                            // to mph.
                            bike_pacekm = bike_pacekm * 0.621371192;
                            bike_dpacekm = bike_dpacekm * 0.621371192;
                        }

                        // Only slower laps carry a suffix here, since a negative difference means
                        // a lower speed than the reference.
                        if (bike_dpacekm < 0) {
                            minuTime = " (-" + threeDForm.format(Math.abs(bike_dpacekm)) + ")";
                        } else if (bike_dpacekm == 0) {
                            col2.setBackgroundResource(R.color.pt_min_pace_bg);
                            col2.setTextColor(Color.WHITE);
                        }
                        if (_tr._ana.lap_dist_ary[i] > 0)
                            col2.setText(threeDForm.format(bike_pacekm) + minuTime);
                        else col2.setText("-");
                        viewHolder.lapTableRowLayout.addView(laptable_item);
                    }
                    break;
                case 8:
                    if (i < _tr._ana.lap_time_ary.length) {
                        // Swim pace per 100 m in seconds, e.g. a 300 s lap over 0.2 km gives 1500
                        // s per km and 150 after division, shown as 02'30".
                        int paceSec = (int) (_tr._ana.lap_time_ary[i] / _tr._ana.lap_dist_ary[i]);
                        paceSec = paceSec / 10;
                        int minusSec = paceSec - pacekm;
                        col1.setText(String.format("%1$02d'%2$02d\"", (int) (_tr._ana.lap_time_ary[i] / 60), (int) (_tr._ana.lap_time_ary[i] % 60)) + " / " + String.valueOf((int) (_tr._ana.lap_dist_ary[i] * 1000)));
                        if (minusSec > 0) {
                            minuTime = " (+" + String.format("%1$02d'%2$02d\"", minusSec / 60, minusSec % 60) + ")";
                        } else if (minusSec == 0) {
                            col2.setBackgroundResource(R.color.pt_min_pace_bg);
                            col2.setTextColor(Color.parseColor("#ffffff"));
                        }
                        if (_tr._ana.lap_dist_ary[i] > 0)
                            col2.setText(String.format("%1$02d'%2$02d\"", paceSec / 60, paceSec % 60) + minuTime);
                        else col2.setText("-");
                    }
                    viewHolder.lapTableRowLayout.addView(laptable_item);
                    break;
            }
        }
    }

    /**
     * Draws the multi-sport summary: a header row, then one row per leg with its localized sport
     * name, its distance as plain text and its time through Consts.strTime. In detail mode it
     * appends each sport's split table after a blank spacer row. The caller checks that
     * multiSports is non-null and non-empty and clears the container first, so rows do not pile up
     * on a recycled view.
     */
    void drawMultiSportTable() {

        //set title
        RelativeLayout multiSportTitle = (RelativeLayout) LayoutInflater.from(_parent_layout.getContext()).inflate(R.layout.subitem_daily_record_pacetable, null);
        TextView col0 = multiSportTitle.findViewById(R.id.pacetable_col0);
        TextView col1 = multiSportTitle.findViewById(R.id.pacetable_col1);
        TextView col2 = multiSportTitle.findViewById(R.id.pacetable_col2);
        col0.setText(context.getString(R.string.multi_sport_type));
        col1.setText(context.getString(R.string.distance));
        col2.setText(context.getString(R.string.time));

        col0.setTextColor(Color.WHITE);
        col1.setTextColor(Color.WHITE);
        col2.setTextColor(Color.WHITE);

        col0.setBackgroundColor(context.getResources().getColor(R.color.dark_green));
        col1.setBackgroundColor(context.getResources().getColor(R.color.main_green));
        col2.setBackgroundColor(context.getResources().getColor(R.color.dark_green));

        viewHolder.multiSportLayout.addView(multiSportTitle);

        // One row per leg, in list order.
        for (int i = 0; i < _tr.multiSports.size(); i++) {
            RelativeLayout multiSport = (RelativeLayout) LayoutInflater.from(_parent_layout.getContext()).inflate(R.layout.subitem_daily_record_pacetable, null);
            TextView col_0 = multiSport.findViewById(R.id.pacetable_col0);
            TextView col_1 = multiSport.findViewById(R.id.pacetable_col1);
            TextView col_2 = multiSport.findViewById(R.id.pacetable_col2);
            // A switch on a String needs a non-null value, so each leg must have a name; names
            // other than the three known sports are shown as they are.
            switch (_tr.multiSports.get(i).name) {
                case "swimming":
                    col_0.setText(context.getString(R.string.user_goal_swimming));
                    break;
                case "cycling":
                    col_0.setText(context.getString(R.string.user_goal_cycling));
                    break;
                case "running":
                    col_0.setText(context.getString(R.string.user_goal_running));
                    break;
                default:
                    col_0.setText(_tr.multiSports.get(i).name);
                    break;
            }
            col_0.setBackgroundColor(Color.WHITE);
            col_1.setText(String.valueOf(_tr.multiSports.get(i).dist));
            col_2.setText(Consts.strTime(_tr.multiSports.get(i).time));
            viewHolder.multiSportLayout.addView(multiSport);
        }

        // Split tables appear only in detail mode and only when per-sport detail data exists.
        if (_detail_mode && _tr.multiSportDatas != null && _tr.multiSportDatas.size() > 0) {
            for (int i = 0; i < _tr.multiSportDatas.size(); i++) {
                addBlankRow();
                addSportTable(_tr.multiSportDatas.get(i));
            }
        }

        // Shown only at the end, after all rows are added; initViews hides it beforehand.
        viewHolder.multiSportLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Adds a header row with the sport's name, then one row per split detail in list order,
     * copying split, data and accumulated time text directly into the three columns.
     */
    private void addSportTable(TrainingRecord.MultiSportData multiSportData) {
        addSportHeader(multiSportData.sport);
        ArrayList<TrainingRecord.MultiSportDataDetail> multiSportDataDetails = multiSportData.dataDetails;
        for (int i = 0; i < multiSportDataDetails.size(); i++) {
            TrainingRecord.MultiSportDataDetail detail = multiSportDataDetails.get(i);

            RelativeLayout multiSport = (RelativeLayout) LayoutInflater.from(_parent_layout.getContext()).inflate(R.layout.subitem_daily_record_laptable, null);
            TextView col_0 = multiSport.findViewById(R.id.laptable_col0);
            TextView col_1 = multiSport.findViewById(R.id.laptable_col1);
            TextView col_2 = multiSport.findViewById(R.id.laptable_col2);
            // The first detail row is tinted on all three columns; the rest are tinted only in the
            // first column.
            if (i == 0) {
                col_0.setBackgroundResource(R.color.logo_yellow);
                col_0.getBackground().setAlpha(50);
                col_1.setBackgroundResource(R.color.logo_yellow);
                col_1.getBackground().setAlpha(50);
                col_2.setBackgroundResource(R.color.logo_yellow);
                col_2.getBackground().setAlpha(50);
            } else {
                col_0.setBackgroundResource(R.color.text_normal);
                col_0.getBackground().setAlpha(50);
            }
            col_0.setText(detail.split);
            col_1.setText(detail.data);
            col_2.setText(detail.accTime);

            viewHolder.multiSportLayout.addView(multiSport);
        }
    }

    /**
     * Adds a single row with the localized sport name in the first column and blank text in the
     * other two.
     */
    private void addSportHeader(String sport) {
        RelativeLayout multiSport = (RelativeLayout) LayoutInflater.from(_parent_layout.getContext()).inflate(R.layout.subitem_daily_record_laptable, null);
        TextView col_0 = multiSport.findViewById(R.id.laptable_col0);
        TextView col_1 = multiSport.findViewById(R.id.laptable_col1);
        TextView col_2 = multiSport.findViewById(R.id.laptable_col2);

        col_0.setBackgroundColor(Color.WHITE);
        switch (sport) {
            case "swimming":
                col_0.setText(context.getString(R.string.user_goal_swimming));
                break;
            case "cycling":
                col_0.setText(context.getString(R.string.user_goal_cycling));
                break;
            case "running":
                col_0.setText(context.getString(R.string.user_goal_running));
                break;
            default:
                col_0.setText(sport);
                break;
        }
        col_1.setText("");
        col_2.setText("");

        viewHolder.multiSportLayout.addView(multiSport);
    }

    /**
     * Adds an empty row on a white first column to space out consecutive sport tables.
     */
    private void addBlankRow() {
        RelativeLayout blank = (RelativeLayout) LayoutInflater.from(_parent_layout.getContext()).inflate(R.layout.subitem_daily_record_pacetable, null);
        TextView col0 = blank.findViewById(R.id.pacetable_col0);
        TextView col1 = blank.findViewById(R.id.pacetable_col1);
        TextView col2 = blank.findViewById(R.id.pacetable_col2);
        col0.setBackgroundColor(Color.WHITE);
        col0.setText("");
        col1.setText("");
        col2.setText("");
        viewHolder.multiSportLayout.addView(blank);
    }

    /**
     * Writes every view for the current record. The order matters: visibilities and colours are
     * reset before the per-type switches so a recycled row shows no leftovers, detail-only parts
     * run only in detail mode, and the action view's listener is installed last. Background tasks
     * started here update the view later through their callbacks.
     */
    void initViews() {
        if (_tr == null) {
            return;
        }

        // Tapping the list-style card opens the record page for this record.
        viewHolder.layoutOld.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MWMainActivity) context).replaceFragment(FragUtils.FragID.RECORD, false, true, _tr);
            }
        });
        
        // These dive fields are filled for every record, before the detail branch; they read
        // _tr._ana directly, so every bound record needs a non-null analysis object at this point.
        viewHolder.textViewPlace.setText(_tr._place);
        viewHolder.actionLikeCommentView.setVisibility(View.GONE);
        viewHolder.recordSummaryLayout.setVisibility(View.VISIBLE);
        viewHolder.textViewMaxDepth.setText(String.format("%.2fm", _tr._ana.maxDepth));
        viewHolder.textViewTemperature.setText(String.format("%.1f°C", _tr._ana.minTemp));

        // The dive frame starts hidden in detail mode and is shown only for a dive record with
        // analysis data, which also hides the list-style card, the action bar and the summary.
        if (_detail_mode) {
            viewHolder.layoutFrameNew.setVisibility(View.GONE);
            
            // The dive chart is drawn only when dive points exist, but the rest of the dive layout
            // is shown either way.
            if (isDiveRecord() && _tr._ana != null) {

                if (_tr._ana.points != null) {
                    createDiveChart(_tr._ana.points);
                }

                viewHolder.layoutOld.setVisibility(View.GONE);
                viewHolder.layoutFrameNew.setVisibility(View.VISIBLE);
                viewHolder.actionLikeCommentView.setVisibility(View.GONE);
                viewHolder.recordSummaryLayout.setVisibility(View.GONE);
                viewHolder.textViewLogIndex.setText(String.format("#%d", _tr._ana.logIndex));
                viewHolder.textViewTotalTime.setText(Consts.strTime(_tr._time_interval));
                int dive_type_id = _tr._ana.diveType;
                Log.e(TAG, "diveType>> " + dive_type_id);
                // The dive type number indexes the dive type string array, so it must be within
                // that array's bounds.
                String diveType = context.getResources().getStringArray(R.array.array_dive_type)[dive_type_id];
                viewHolder.textViewDiveType.setText(diveType);
            }
        }

        win_width = _parent_layout.getContext().getResources().getDisplayMetrics().widthPixels;
        viewHolder.imageViewGoRace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goRace();
            }
        });
        viewHolder.layoutGoRace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goRace();
            }
        });

        // Both avatars are loaded only for a non-empty photo URL; with no URL the image views keep
        // whatever they showed before.
        if (_tr._owner != null && _tr._owner.photo_img != null && !TextUtils.isEmpty(_tr._owner.photo_img)) {
            UtilsMgr.getImageLoader(context).displayImage(_tr._owner.photo_img, viewHolder.profileImage, UtilsMgr.getDisplayOptions(), null);
            UtilsMgr.getImageLoader(context).displayImage(_tr._owner.photo_img, viewHolder.profileImageNew, UtilsMgr.getDisplayOptions(), null);
        }
        // Each avatar or name tap builds a Like holding the owner's id, name and photo and opens
        // that user's dashboard; the owner is read at tap time, not at bind time.
        viewHolder.profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Like _like = new Like();
                _like.setId(String.valueOf(_tr._owner.id));
                _like.setName(_tr._owner.name);
                _like.setImgUrl(_tr._owner.photo_img);
                ((MWMainActivity) _parent_layout.getContext()).replaceFragment(FragUtils.FragID.DASHBOARD, false, true, _like);
            }
        });
        viewHolder.profileImageNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Like _like = new Like();
                _like.setId(String.valueOf(_tr._owner.id));
                _like.setName(_tr._owner.name);
                _like.setImgUrl(_tr._owner.photo_img);
                ((MWMainActivity) _parent_layout.getContext()).replaceFragment(FragUtils.FragID.DASHBOARD, false, true, _like);
            }
        });

        // A non-empty name is passed through Html.fromHtml so entities and tags show as plain
        // text; otherwise the name is passed on unchanged.
        if (_tr._owner != null && _tr._owner.name != null && !_tr._owner.name.isEmpty()) {
            refreshUserName(Html.fromHtml(_tr._owner.name).toString());
        } else {
            refreshUserName(_tr._owner.name);
        }
        viewHolder.profileText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Like _like = new Like();
                _like.setId(String.valueOf(_tr._owner.id));
                _like.setName(_tr._owner.name);
                _like.setImgUrl(_tr._owner.photo_img);
                ((MWMainActivity) _parent_layout.getContext()).replaceFragment(FragUtils.FragID.DASHBOARD, false, true, _like);
            }
        });
        viewHolder.profileTextNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Like _like = new Like();
                _like.setId(String.valueOf(_tr._owner.id));
                _like.setName(_tr._owner.name);
                _like.setImgUrl(_tr._owner.photo_img);
                ((MWMainActivity) _parent_layout.getContext()).replaceFragment(FragUtils.FragID.DASHBOARD, false, true, _like);
            }
        });
        // Time.set with the record's UTC milliseconds fills local date fields; its month is
        // 0-based, which is why the date text below adds 1.
        Time t = new Time();
        t.set(_tr._date_time_utc);
        viewHolder.monthValue.setTypeface(UtilsMgr.getDinTf(context));
        
        // The abbreviated month name comes from a Calendar set to that month in the default
        // locale, e.g. month 0 gives Jan in English.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MONTH, t.month);
        String monthStr = c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        // Goal progress starts hidden and black on every bind, then shows only when the summary
        // has a positive goal for the record's sport.
        viewHolder.goalLayout.setVisibility(View.GONE);
        viewHolder.goalText.setTextColor(Color.BLACK);
        switch (_tr._workout_type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 11:
            case 12:
                // Bike types 7 and 11 measure against the bike goal; the other listed types use
                // the run goal.
                if (_tr._workout_type == 7 || _tr._workout_type == 11) {
                    if (_tr._summary != null && _tr._summary.goalBikeDist > 0) {
                        // Progress is the month's sum over the goal times 100, capped at 100 and
                        // turned dark green once exceeded, e.g. 120 km against a 100 km goal
                        // computes 120, shows 100 and goes green.
                        double percent = (_tr._summary.sum_bike_dist / _tr._summary.goalBikeDist) * 100;
                        if (percent > 100) {
                            viewHolder.goalText.setTextColor(context.getResources().getColor(R.color.dark_green));
                            percent = 100;
                        }
                        viewHolder.goalLayout.setVisibility(View.VISIBLE);
                        viewHolder.goalText.setText(String.format(context.getString(R.string.month_goal_percent), monthStr, _tr._summary.goalBikeDist, context.getString(R.string.km), percent));
                    }
                } else {
                    if (_tr._summary != null && _tr._summary.goalRunDist > 0) {
                        double percent = (_tr._summary.sum_run_dist / _tr._summary.goalRunDist) * 100;
                        if (percent > 100) {
                            viewHolder.goalText.setTextColor(context.getResources().getColor(R.color.dark_green));
                            percent = 100;
                        }
                        viewHolder.goalLayout.setVisibility(View.VISIBLE);
                        viewHolder.goalText.setText(String.format(context.getString(R.string.month_goal_percent), monthStr, _tr._summary.goalRunDist, context.getString(R.string.km), percent));
                    }
                }
                break;
            // Type 8 uses the swim sums and goal; type 20 uses the run goal like the running
            // types.
            case 8:
                if (_tr._summary != null && _tr._summary.goalSwimDist > 0) {
                    double percent = (_tr._summary.sum_swim_dist / _tr._summary.goalSwimDist) * 100;
                    if (percent > 100) {
                        viewHolder.goalText.setTextColor(context.getResources().getColor(R.color.dark_green));
                        percent = 100;
                    }
                    viewHolder.goalLayout.setVisibility(View.VISIBLE);
                    viewHolder.goalText.setText(String.format(context.getString(R.string.month_goal_percent), monthStr, _tr._summary.goalSwimDist, context.getString(R.string.km), percent));
                }
                break;
            case 20:
                if (_tr._summary != null && _tr._summary.goalRunDist > 0) {
                    double percent = (_tr._summary.sum_run_dist / _tr._summary.goalRunDist) * 100;
                    if (percent > 100) {
                        viewHolder.goalText.setTextColor(context.getResources().getColor(R.color.dark_green));
                        percent = 100;
                    }
                    viewHolder.goalLayout.setVisibility(View.VISIBLE);
                    viewHolder.goalText.setText(String.format(context.getString(R.string.month_goal_percent), monthStr, _tr._summary.goalRunDist, context.getString(R.string.km), percent));
                }
                break;
        }

        viewHolder.raceDistance.setTypeface(UtilsMgr.getDinTf(context));
        viewHolder.raceTime.setTypeface(UtilsMgr.getDinTf(context));
        viewHolder.racePace.setTypeface(UtilsMgr.getDinTf(context));
        // The add-rating button starts hidden and is shown only for the owner's unrated races.
        viewHolder.layoutAddRating.setVisibility(View.GONE);
        // A race swaps the normal summary for the race summary and starts with the rating and
        // declaration hidden.
        if (_tr._is_race) {
            viewHolder.raceSummaryLayout.setVisibility(View.VISIBLE);
            viewHolder.recordSummaryLayout.setVisibility(View.GONE);
            viewHolder.layoutRatingScoreFrame.setVisibility(View.GONE);
            viewHolder.textViewRacePlanDeclaration.setVisibility(View.GONE);
            viewHolder.raceName.setText(_tr.raceName);

            // A positive score shows the stars, the comment and, when present, the race plan
            // declaration; a score of 0 or less counts as unrated.
            final int ratingScore = _tr.getRatingScore();
            if (ratingScore > 0) {
                viewHolder.layoutRatingScoreFrame.setVisibility(View.VISIBLE);
                viewHolder.textViewCommentModify.setVisibility(View.GONE);
                viewHolder.ratingBarRatingScore.setRating(ratingScore);
                viewHolder.textViewRatingComment.setText(_tr.getRatingComment());

                final String declaration = _tr.getRacePlanDeclaration();
                if (!TextUtils.isEmpty(declaration)) {
                    viewHolder.textViewRacePlanDeclaration.setVisibility(View.VISIBLE);
                    viewHolder.textViewRacePlanDeclaration.setText(String.format(context.getString(R.string.item_declaration), declaration));
                }

                // Only the record's owner can edit an existing rating.
                if (_tr._owner.id == _user_id) {
                    viewHolder.textViewCommentModify.setVisibility(View.VISIBLE);
                    viewHolder.textViewCommentModify.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MWMainActivity) context).getSupportFragmentManager().popBackStack();
                            prepareModifyRating();
                        }
                    });
                }
            } else {
                // Unrated races offer adding a rating, again only to the owner.
                if (_tr._owner.id == _user_id) {
                    viewHolder.layoutAddRating.setVisibility(View.VISIBLE);
                    viewHolder.layoutAddRating.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MWMainActivity) context).getSupportFragmentManager().popBackStack();
                            prepareModifyRating();
                        }
                    });
                }
            }
        } else {
            viewHolder.raceSummaryLayout.setVisibility(View.GONE);
        }

        // The upload label is built from the record's upload type string, a space when that string
        // is not empty, and the manual or normal upload word.
        TrainingRecord.UploadType upload_type = TrainingRecord.UploadType.ANDROID_MANUAL;
        upload_type.setValue(_tr.getUploadType());
        boolean isManualUpload = upload_type.isManual();

        // The uploadType view reads the upload type string, then the manual or normal upload word.
        viewHolder.uploadType.setText(upload_type.getString() + (upload_type.getString() == "" ? "" : " ") + (isManualUpload ? _str_mgr.getString(R.string.manual_upload) : _str_mgr.getString(R.string.upload)));
        // Dive records replace the label with a fixed prefix and the upload word.
        if (isDiveRecord()) {
            viewHolder.uploadType.setText("DiveStory+" + _str_mgr.getString(R.string.upload));
        }
        viewHolder.uploadTime.setText(UtilsMgr.getUploadTimeString(context, _tr._create_time)); // 上傳時間
        viewHolder.uploadTimeNew.setText(UtilsMgr.getUploadTimeString(context, _tr._create_time)); // 上傳時間
        DecimalFormat twoDForm = new DecimalFormat("0.00");

        // These views are made visible again on every bind because the no-distance branch below
        // hides them, and a recycled row may have gone through that branch before.
        viewHolder.distance.setVisibility(View.VISIBLE);
        viewHolder.pace.setVisibility(View.VISIBLE);
        viewHolder.pipe1.setVisibility(View.VISIBLE);
        viewHolder.raceDistanceUnit.setVisibility(View.VISIBLE);
        viewHolder.monthLayout.setVisibility(View.VISIBLE);
        switch (_tr._workout_type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 12:
                // Running-like types show distance in the viewer's unit, pace as minutes and
                // seconds per km or mile, and the month's run total.
                viewHolder.monthText.setText(monthStr + " " + _str_mgr.getString(R.string.total_dist));
                if (_user_unit == 1) {
                    viewHolder.distance.setText(String.format(distanceFormat + _str_mgr.getString(R.string.km), _tr._distance_km));
                    viewHolder.raceDistance.setText(getRaceDistanceString(_tr._distance_km, false));
                    // Pace is whole seconds per km, e.g. 3000 s over 10 km gives 300, shown as
                    // 05:00/km.
                    long fpace = (long) (_tr._time_interval / _tr._distance_km);
                    // Minutes are taken modulo 60, so a pace of an hour or more per km wraps
                    // around.
                    viewHolder.pace.setText(String.format("%1$02d:%2$02d", fpace / 60 % 60, fpace % 60) + "/km");
                    // With a zero pace the race pace and its unit are hidden; the summary pace
                    // text is still set.
                    if (fpace == 0) {
                        viewHolder.racePace.setVisibility(View.GONE);
                        viewHolder.raceUnit.setVisibility(View.GONE);
                    } else {
                        viewHolder.racePace.setText(String.format("%1$02d:%2$02d", fpace / 60 % 60, fpace % 60));
                        viewHolder.racePace.setVisibility(View.VISIBLE);
                        viewHolder.raceUnit.setText("/km");
                        viewHolder.raceUnit.setVisibility(View.VISIBLE);
                    }
                    // The month total falls back to 0 when the record has no summary.
                    viewHolder.monthValue.setText(twoDForm.format(_tr._summary != null ? _tr._summary.sum_run_dist : 0));
                    viewHolder.monthValueUnit.setText(_str_mgr.getString(R.string.km));
                } else {
                    viewHolder.distance.setText(String.format(distanceFormat + _str_mgr.getString(R.string.mi), _tr._distance_km * 0.621371192));
                    viewHolder.raceDistance.setText(getRaceDistanceString(_tr._distance_km, true));
                    long fpace = (long) (_tr._time_interval / (_tr._distance_km * 0.621371192));
                    viewHolder.pace.setText(String.format("%1$02d:%2$02d", fpace / 60 % 60, fpace % 60) + "/mi");
                    if (fpace == 0) {
                        viewHolder.racePace.setVisibility(View.GONE);
                        viewHolder.raceUnit.setVisibility(View.GONE);
                    } else {
                        viewHolder.racePace.setText(String.format("%1$02d:%2$02d", fpace / 60 % 60, fpace % 60));
                        viewHolder.racePace.setVisibility(View.VISIBLE);
                        viewHolder.raceUnit.setText("/mi");
                        viewHolder.raceUnit.setVisibility(View.VISIBLE);
                    }
                    viewHolder.monthValue.setText(twoDForm.format(_tr._summary != null ? _tr._summary.sum_run_dist * 0.621371192 : 0));
                    viewHolder.monthValueUnit.setText(_str_mgr.getString(R.string.mi));
                }
                // Shoes are shown with brand, name and their distance; with no shoes the whole
                // equipment row is hidden.
                if (_tr._equip_shoes != null) {
                    viewHolder.equipLayout.setVisibility(View.VISIBLE);
                    viewHolder.equipImage.setVisibility(View.VISIBLE);
                    viewHolder.equipImage.setImageResource(R.drawable._ic_equip_shoe);
                    viewHolder.equipText.setText(_tr._equip_shoes.brand + " " + _tr._equip_shoes.name + " ");
                    if (_user_unit == 1) {
                        // 0.05 is added before formatting to two decimals, e.g. 123.456 becomes
                        // 123.506 and shows as 123.51.
                        viewHolder.equipValue.setText(twoDForm.format(_tr._equip_shoes.dist + 0.05) + _str_mgr.getString(R.string.km));
                    } else {
                        viewHolder.equipValue.setText(twoDForm.format(_tr._equip_shoes.dist * 0.621371192 + 0.05) + _str_mgr.getString(R.string.mi));
                    }
                } else {
                    viewHolder.equipLayout.setVisibility(View.GONE);
                }
                break;
            // Bike types show the bike distance, speed in km/h or mph, the month's bike total and
            // the bike equipment.
            case 7:
            case 11:
                viewHolder.monthText.setText(monthStr + " " + _str_mgr.getString(R.string.total_dist));
                if (_user_unit == 1) {
                    viewHolder.distance.setText(twoDForm.format(_tr._dist_bike) + _str_mgr.getString(R.string.km));
                    viewHolder.raceDistance.setText(twoDForm.format(_tr._dist_bike));
                    // Speed is distance over hours, e.g. 40 km in 5400 s gives 26.67, and with the
                    // added 0.05 it shows as 26.72.
                    double fpacekm = _tr._dist_bike / (_tr._time_interval / 3600.0);
                    viewHolder.pace.setText(twoDForm.format(fpacekm + 0.05) + " km/h");
                    if (fpacekm == 0) {
                        viewHolder.racePace.setVisibility(View.GONE);
                        viewHolder.raceUnit.setVisibility(View.GONE);
                    } else {
                        viewHolder.racePace.setText(twoDForm.format(fpacekm + 0.05));
                        viewHolder.racePace.setVisibility(View.VISIBLE);
                        viewHolder.raceUnit.setText("km/h");
                        viewHolder.raceUnit.setVisibility(View.VISIBLE);
                    }
                    viewHolder.monthValue.setText(twoDForm.format(_tr._summary != null ? _tr._summary.sum_bike_dist : 0));
                    viewHolder.monthValueUnit.setText(_str_mgr.getString(R.string.km));
                } else {
                    viewHolder.distance.setText(twoDForm.format(_tr._dist_bike * 0.621371192) + _str_mgr.getString(R.string.mi));
                    viewHolder.raceDistance.setText(twoDForm.format(_tr._dist_bike * 0.621371192));
                    double fpacekm = (_tr._dist_bike * 0.621371192) / (_tr._time_interval / 3600.0);
                    viewHolder.pace.setText(twoDForm.format(fpacekm + 0.05) + " mph");
                    if (fpacekm == 0) {
                        viewHolder.racePace.setVisibility(View.GONE);
                        viewHolder.raceUnit.setVisibility(View.GONE);
                    } else {
                        viewHolder.racePace.setText(twoDForm.format(fpacekm + 0.05));
                        viewHolder.racePace.setVisibility(View.VISIBLE);
                        viewHolder.raceUnit.setText("mph");
                        viewHolder.raceUnit.setVisibility(View.VISIBLE);
                    }
                    viewHolder.monthValue.setText(twoDForm.format(_tr._summary != null ? _tr._summary.sum_bike_dist * 0.621371192 : 0));
                    viewHolder.monthValueUnit.setText(_str_mgr.getString(R.string.mi));
                }
                if (_tr._equip_bike != null) {
                    viewHolder.equipLayout.setVisibility(View.VISIBLE);
                    viewHolder.equipImage.setVisibility(View.VISIBLE);
                    viewHolder.equipImage.setImageResource(R.drawable.daily_record_equip_bike);
                    viewHolder.equipText.setText(_tr._equip_bike.name + " ");
                    if (_user_unit == 1) {
                        viewHolder.equipValue.setText(twoDForm.format(_tr._equip_bike.dist + 0.05) + _str_mgr.getString(R.string.km));
                    } else {
                        viewHolder.equipValue.setText(twoDForm.format(_tr._equip_bike.dist * 0.621371192 + 0.05) + _str_mgr.getString(R.string.mi));
                    }
                } else {
                    viewHolder.equipLayout.setVisibility(View.GONE);
                }
                break;
            case 8:
                viewHolder.monthText.setText(monthStr + " " + _str_mgr.getString(R.string.total_dist));
                // Swim distance is shown in whole metres, truncated, e.g. 1.5 km gives 1500m.
                viewHolder.distance.setText(String.valueOf((int) (_tr._dist_swim * 1000)) + "m");
                viewHolder.raceDistance.setText(String.valueOf((int) (_tr._dist_swim * 1000)));
                viewHolder.raceDistanceUnit.setText(context.getString(R.string.item_meter));
                // Minutes per 100 m: seconds over 60, divided by tenths of a km, e.g. 1800 s over
                // 1.5 km gives 30 over 15, which is 2.0, shown as 2.05 after the added 0.05.
                double fpace_swim = _tr._time_interval / 60.0 / (_tr._dist_swim * 10);
                viewHolder.pace.setText(twoDForm.format(fpace_swim + 0.05) + "/100m");
                if (fpace_swim == 0) {
                    viewHolder.racePace.setVisibility(View.GONE);
                    viewHolder.raceUnit.setVisibility(View.GONE);
                } else {
                    viewHolder.racePace.setText(twoDForm.format(fpace_swim + 0.05));
                    viewHolder.racePace.setVisibility(View.VISIBLE);
                    viewHolder.raceUnit.setText("/100m");
                    viewHolder.raceUnit.setVisibility(View.VISIBLE);
                }
                viewHolder.monthValue.setText(twoDForm.format(_tr._summary != null ? _tr._summary.sum_swim_dist : 0));
                viewHolder.monthValueUnit.setText(_str_mgr.getString(R.string.km));
                viewHolder.equipLayout.setVisibility(View.GONE);
                break;
            case 9:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 22:
                // These types have no distance, so distance, pace, the separator, equipment and
                // the month total are hidden.
                viewHolder.distance.setVisibility(View.GONE);
                viewHolder.pace.setVisibility(View.GONE);
                viewHolder.pipe1.setVisibility(View.GONE);
                viewHolder.equipLayout.setVisibility(View.GONE);
                viewHolder.monthLayout.setVisibility(View.GONE);
                break;
            default:
                viewHolder.equipLayout.setVisibility(View.GONE);
                break;
        }
        // For multi-sport records the distance is replaced by the sum of the running, swimming and
        // cycling legs only, with no decimals, e.g. 1.5 + 40 + 10 = 51.5 shows as 52 with the km
        // string, whatever the viewer's unit.
        if (_tr.isMultiSport) {
            double totalDist = 0;
            if (_tr.multiSports != null) {
                for (TrainingRecord.MultiSport m : _tr.multiSports) {
                    if (TextUtils.equals(m.name, "running") || TextUtils.equals(m.name, "swimming") || TextUtils.equals(m.name, "cycling")) {
                        totalDist += m.dist;
                    }
                }
            }
            viewHolder.distance.setText(String.format("%.0f" + context.getString(R.string.km), totalDist));
            viewHolder.raceDistance.setText(String.format("%.0f" + context.getString(R.string.km), totalDist));
        }

        // The medal starts hidden and each type below decides whether to show one and which.
        viewHolder.medal.setVisibility(View.GONE);
        switch (_tr._workout_type) {
            case 8:
                viewHolder.typeImage.setImageResource(R.drawable.ic_sport_type_swimming);
                if (!_tr._is_race) {
                    // Non-race swims earn a monthly medal by the month's swim distance in tens;
                    // the cast to int runs before the division, so 29.9 gives 29 and then 2, the
                    // 20 k medal; 50 or more gives the top medal and under 10 none.
                    if (_tr._summary != null)
                        switch ((int) _tr._summary.sum_swim_dist / 10) {
                            case 1:
                                viewHolder.medal.setVisibility(View.VISIBLE);
                                viewHolder.medal.setImageResource(R.drawable.awardiconswim_month10k);
                                break;
                            case 2:
                                viewHolder.medal.setVisibility(View.VISIBLE);
                                viewHolder.medal.setImageResource(R.drawable.awardiconswim_month20k);
                                break;
                            case 3:
                                viewHolder.medal.setVisibility(View.VISIBLE);
                                viewHolder.medal.setImageResource(R.drawable.awardiconswim_month30k);
                                break;
                            case 4:
                                viewHolder.medal.setVisibility(View.VISIBLE);
                                viewHolder.medal.setImageResource(R.drawable.awardiconswim_month40k);
                                break;
                            default:
                                // Values of 5 and above fall into the default branch, so one check
                                // covers every larger total.
                                if ((int) _tr._summary.sum_swim_dist / 10 >= 5) {
                                    viewHolder.medal.setVisibility(View.VISIBLE);
                                    viewHolder.medal.setImageResource(R.drawable.awardiconswim_month50k);
                                }
                                break;
                        }
                } else {
                    viewHolder.medal.setVisibility(View.VISIBLE);
                    viewHolder.medal.setImageResource(R.drawable.awardiconswim);
                }
                viewHolder.equipLayout.setVisibility(View.GONE);
                break;
            case 1:
                // Medal by finishing time in seconds: at most 3, 4 or 5 hours (10800, 14400, 18000
                // s) gets the matching medal, anything slower the generic one.
                if (_tr._time_interval <= 10800) {
                    viewHolder.medal.setVisibility(View.VISIBLE);
                    viewHolder.medal.setImageResource(R.drawable.awardicon_sub3);
                } else if (_tr._time_interval <= 14400) {
                    viewHolder.medal.setVisibility(View.VISIBLE);
                    viewHolder.medal.setImageResource(R.drawable.awardicon_sub4);
                } else if (_tr._time_interval <= 18000) {
                    viewHolder.medal.setVisibility(View.VISIBLE);
                    viewHolder.medal.setImageResource(R.drawable.awardicon_sub5);
                } else {
                    viewHolder.medal.setVisibility(View.VISIBLE);
                    viewHolder.medal.setImageResource(R.drawable.awardicon_m);
                }
                break;
            case 2:
                viewHolder.medal.setVisibility(View.VISIBLE);
                viewHolder.medal.setImageResource(R.drawable.awardicon_hm);
                break;
            case 3:
                viewHolder.medal.setVisibility(View.VISIBLE);
                viewHolder.medal.setImageResource(R.drawable.awardicon_um);
                break;
            case 4:
                // Medal by total distance in km: 226 and above, 113 and above, otherwise the
                // shortest one.
                if (_tr._distance_km >= 226) {
                    viewHolder.medal.setVisibility(View.VISIBLE);
                    viewHolder.medal.setImageResource(R.drawable.awardiconion_triathion_226k);
                } else if (_tr._distance_km >= 113) {
                    viewHolder.medal.setVisibility(View.VISIBLE);
                    viewHolder.medal.setImageResource(R.drawable.awardiconion_triathion_113k);
                } else {
                    viewHolder.medal.setVisibility(View.VISIBLE);
                    viewHolder.medal.setImageResource(R.drawable.awardiconion_triathion_51k);
                }
                break;
            case 5:
                viewHolder.medal.setVisibility(View.VISIBLE);
                viewHolder.medal.setImageResource(R.drawable.awardiconion_duathion);
                break;
            case 6:
                // Every condition type gets the same running icon.
                switch (_tr._cond_type) {
                    case 2:
                        viewHolder.typeImage.setImageResource(R.drawable.ic_sport_type_running);
                        break;
                    case 3:
                        viewHolder.typeImage.setImageResource(R.drawable.ic_sport_type_running);
                        break;
                    case 4:
                        viewHolder.typeImage.setImageResource(R.drawable.ic_sport_type_running);
                        break;
                    default:
                        viewHolder.typeImage.setImageResource(R.drawable.ic_sport_type_running);
                        break;
                }
                // Monthly run medal by the month's run distance in hundreds, e.g. 350 km gives 3
                // and the 300 k medal; 900 and above gives the highest, under 100 none.
                if (_tr._summary != null)
                    switch ((int) _tr._summary.sum_run_dist / 100) {
                        case 1:
                            viewHolder.medal.setVisibility(View.VISIBLE);
                            viewHolder.medal.setImageResource(R.drawable.awardicon_100k);
                            break;
                        case 2:
                            viewHolder.medal.setVisibility(View.VISIBLE);
                            viewHolder.medal.setImageResource(R.drawable.awardicon_200k);
                            break;
                        case 3:
                            viewHolder.medal.setVisibility(View.VISIBLE);
                            viewHolder.medal.setImageResource(R.drawable.awardicon_300k);
                            break;
                        case 4:
                            viewHolder.medal.setVisibility(View.VISIBLE);
                            viewHolder.medal.setImageResource(R.drawable.awardicon_400k);
                            break;
                        case 5:
                            viewHolder.medal.setVisibility(View.VISIBLE);
                            viewHolder.medal.setImageResource(R.drawable.awardicon_500k);
                            break;
                        case 6:
                            viewHolder.medal.setVisibility(View.VISIBLE);
                            viewHolder.medal.setImageResource(R.drawable.awardicon_600k);
                            break;
                        case 7:
                            viewHolder.medal.setVisibility(View.VISIBLE);
                            viewHolder.medal.setImageResource(R.drawable.awardicon_700k);
                            break;
                        case 8:
                            viewHolder.medal.setVisibility(View.VISIBLE);
                            viewHolder.medal.setImageResource(R.drawable.awardicon_800k);
                            break;
                        default:
                            int dist = (int) _tr._summary.sum_run_dist / 100;
                            if (dist >= 9) {
                                viewHolder.medal.setVisibility(View.VISIBLE);
                                viewHolder.medal.setImageResource(R.drawable.awardicon_900k);
                            }
                            break;
                    }
                break;
            case 7:
                viewHolder.typeImage.setImageResource(R.drawable.ic_sport_type_cycling);
                if (_tr._summary != null) {
                    // Monthly bike medal by hundreds of the month's bike distance: 300 to 999 map
                    // one-to-one, 1000 and above gives the highest, under 300 no medal.
                    switch ((int) _tr._summary.sum_bike_dist / 100) {
                        case 3:
                            viewHolder.medal.setVisibility(View.VISIBLE);
                            viewHolder.medal.setImageResource(R.drawable.awardiconbike_month300k);
                            break;
                        case 4:
                            viewHolder.medal.setVisibility(View.VISIBLE);
                            viewHolder.medal.setImageResource(R.drawable.awardiconbike_month400k);
                            break;
                        case 5:
                            viewHolder.medal.setVisibility(View.VISIBLE);
                            viewHolder.medal.setImageResource(R.drawable.awardiconbike_month500k);
                            break;
                        case 6:
                            viewHolder.medal.setVisibility(View.VISIBLE);
                            viewHolder.medal.setImageResource(R.drawable.awardiconbike_month600k);
                            break;
                        case 7:
                            viewHolder.medal.setVisibility(View.VISIBLE);
                            viewHolder.medal.setImageResource(R.drawable.awardiconbike_month700k);
                            break;
                        case 8:
                            viewHolder.medal.setVisibility(View.VISIBLE);
                            viewHolder.medal.setImageResource(R.drawable.awardiconbike_month800k);
                            break;
                        case 9:
                            viewHolder.medal.setVisibility(View.VISIBLE);
                            viewHolder.medal.setImageResource(R.drawable.awardiconbike_month900k);
                            break;
                        default:
                            if ((int) _tr._summary.sum_bike_dist / 100 >= 10) {
                                viewHolder.medal.setVisibility(View.VISIBLE);
                                viewHolder.medal.setImageResource(R.drawable.awardiconbike_month1000k);
                            }
                            break;
                    }
                }
                break;
            case 11:
                // Type 11 uses this ride's own bike distance in hundreds; under 100 km it still
                // gets the generic bike medal, and 500 and above the top one.
                switch ((int) _tr._dist_bike / 100) {
                    case 1:
                        viewHolder.medal.setVisibility(View.VISIBLE);
                        viewHolder.medal.setImageResource(R.drawable.awardiconbike_100k);
                        break;
                    case 2:
                        viewHolder.medal.setVisibility(View.VISIBLE);
                        viewHolder.medal.setImageResource(R.drawable.awardiconbike_200k);
                        break;
                    case 3:
                        viewHolder.medal.setVisibility(View.VISIBLE);
                        viewHolder.medal.setImageResource(R.drawable.awardiconbike_300k);
                        break;
                    case 4:
                        viewHolder.medal.setVisibility(View.VISIBLE);
                        viewHolder.medal.setImageResource(R.drawable.awardiconbike_400k);
                        break;
                    default:
                        if ((int) _tr._dist_bike / 100 >= 5) {
                            viewHolder.medal.setVisibility(View.VISIBLE);
                            viewHolder.medal.setImageResource(R.drawable.awardiconbike_500k);
                        } else {
                            viewHolder.medal.setVisibility(View.VISIBLE);
                            viewHolder.medal.setImageResource(R.drawable.awardiconbike);
                        }
                        break;
                }
                break;
            case 12:
                viewHolder.typeImage.setImageResource(R.drawable.ic_sport_type_hiking);
                break;
            case 13:
                viewHolder.typeImage.setImageResource(R.drawable.ic_sport_type_yoga);
                break;
            case 9:
                viewHolder.typeImage.setImageResource(R.drawable.ic_sport_type_workout);
                break;
            case 22:
                String divingString = context.getString(R.string.item_dive_depth_max);
                String diveTempString = context.getString(R.string.item_dive_mini_water_temp);
                // The dive line shows the raw max depth and minimum temperature values with their
                // units.
                viewHolder.diveInfo.setText(divingString + ":" + _tr._ana.maxDepth + "m | " + diveTempString + ":" + _tr._ana.minTemp + "°C");
                viewHolder.typeImage.setImageResource(R.drawable.ic_sport_type_diving_2);
                break;
            default:
                viewHolder.typeImage.setImageResource(R.drawable.ic_sport_type_other);
                viewHolder.equipLayout.setVisibility(View.GONE);
                break;
        }

        String htmlText = "";
        // The detail line always starts with the bold date and time; each extra item is appended
        // with a separator.
        htmlText += context.getString(R.string.date) + "：<b>" + String.format("%1$04d-%2$02d-%3$02d %4$02d:%5$02d", t.year, t.month + 1, t.monthDay, t.hour, t.minute) + "</b>";

        // 日期時間
        viewHolder.textViewDate.setText(String.format("%1$04d-%2$02d-%3$02d %4$02d:%5$02d", t.year, t.month + 1, t.monthDay, t.hour, t.minute));
        // The extras are added only when at least one of these fields is present, so heart rate,
        // cadence and ascent appear only alongside one of them.
        if ((_tr._place != null && !TextUtils.isEmpty(_tr._place)) ||
                (_tr._weather != null && !TextUtils.isEmpty(_tr._weather)) ||
                _tr._calories > 0 ||
                (_tr._ana != null && _tr._ana.total_steps > 0) ||
                (_tr._ana != null && _tr._ana.SPM > 0) ||
                (_tr._ana != null && _tr._ana.stride > 0) ||
                (_tr._wc != null && _tr._wc.wcs.size() > 0)) {
            // 地址
            if (_tr._place != null && !TextUtils.isEmpty(_tr._place)) {
                if (htmlText.length() > 0) htmlText += " | ";
                htmlText += context.getString(R.string.place) + "：<b>" + _tr._place + "</b>";
            }

            // 天氣
            if (_tr._weather != null && !TextUtils.isEmpty(_tr._weather)) {
                if (htmlText.length() > 0) htmlText += " | ";
                htmlText += context.getString(R.string.weather) + "：<b>" + _tr._weather + "</b>";
            }

            // Average heart rate and cadence are shown only when positive.
            if (_tr.avgBpm > 0) {
                if (htmlText.length() > 0) {
                    htmlText += " | ";
                }

                htmlText += context.getString(R.string.avg_heart_rate) + "：" + "<b>" +  String.valueOf(_tr.avgBpm) + "</b>";
            }

            if (_tr.getAvgRPM() > 0L) {
                if (htmlText.length() > 0) {
                    htmlText += " | ";
                }

                htmlText += context.getString(R.string.avg_cadence) + "：" + "<b>" +  String.valueOf(_tr.getAvgRPM()) + "</b>";
            }

            // 卡路里
            if (_tr._calories > 0) {
                if (htmlText.length() > 0) htmlText += " | ";
                htmlText += context.getString(R.string.calorie) + "：<b>" + String.valueOf(_tr._calories) + "Cal</b>";
            }

            // 步數
            if (_tr._ana != null && _tr._ana.total_steps > 0) {
                if (htmlText.length() > 0) htmlText += " | ";
                htmlText += context.getString(R.string.total_steps) + "：<b>" + String.valueOf(_tr._ana.total_steps) + "</b>";
            }

            // SPM
            if (_tr._ana != null && _tr._ana.SPM > 0) {
                if (htmlText.length() > 0) htmlText += " | ";
                htmlText += context.getString(R.string.SPM) + "：<b>" + String.valueOf(_tr._ana.SPM) + "</b>";
            }

            // stride
            if (_tr._ana != null && _tr._ana.stride > 0) {
                if (htmlText.length() > 0) htmlText += " | ";
                // Stride is scaled by 100000 and floored into centimetres, e.g. 0.00105 gives 105
                // cm.
                htmlText += context.getString(R.string.stride) + "：<b>" + String.valueOf((int) Math.floor(_tr._ana.stride * 100000)) + " cm</b>";
            }

            // total_ascent
            if (_tr._ana != null) {
                // The earth-based ascent replaces the recorded ascent whenever it is positive.
                double total_ascent = _tr._ana.total_ascent;
                if (_tr._ana.earth_total_ascent > 0) {
                    total_ascent = _tr._ana.earth_total_ascent;
                }
                // 大於10m才顯示
                if (total_ascent > 10) {

                    if (htmlText.length() > 0) htmlText += " | ";
                    htmlText += context.getString(R.string.total_ascent) + "：<b>" + String.valueOf((int) Math.floor(total_ascent)) + " m</b>";
                }
            }

            // Weather conditions come from the first entry, split on commas; position 0 is shown
            // as temperature, position 1 as humidity, position 4 as PM2.5, and the other positions
            // are ignored.
            if (_tr._wc != null && _tr._wc.wcs.size() > 0 && _tr._wc.wcs.get(0).length() > 1) {
                final String wcs[] = _tr._wc.wcs.get(0).split(",");
                for (int wsi = 0; wsi < wcs.length; ++wsi) {
                    switch (wsi) {
                        case 0: // temperature
                            htmlText += " | " + context.getString(R.string.temperature) + "：<b>" + wcs[wsi] + "°C" + "</b>";
                            break;
                        case 1: // humidity
                            htmlText += " | " + context.getString(R.string.humidity) + "：<b>" + wcs[wsi] + "</b>";
                            break;
                        case 4: // pm25
                            String strPM25 = processPM25(wcs[wsi]);
                            if (strPM25 != "")
                                htmlText += " | " + "PM2.5：<b>" + strPM25 + "</b>";
                            break;
                    }
                }
            }
        }
        // Html.fromHtml renders the bold tags built above.
        viewHolder.detailText.setText(Html.fromHtml(htmlText));
        // The pace summary lists one value per kilometre, capped by DISPLAY_PACE_LIMIT: speed with
        // one decimal for bike types 7 and 11, minutes and seconds otherwise.
        if (_tr._ana != null && _tr._ana.lap_time_km != null && _tr._ana.lap_time_km.length > 0) {
            String paceSummaryString = _parent_layout.getContext().getString(R.string.pace) + "：";
            for (int i = 0; i < _tr._ana.lap_time_km.length && i < DISPLAY_PACE_LIMIT; ++i) {

                if (_tr._workout_type == 11 || _tr._workout_type == 7) {
                    paceSummaryString += String.format("%.1f", 3600.0 / _tr._ana.lap_time_km[i]) + " /";
                } else {
                    paceSummaryString += String.format("%1$02d:%2$02d", (int) (_tr._ana.lap_time_km[i] / 60), (int) (_tr._ana.lap_time_km[i] % 60)) + " /";
                }
            }
            // Every value is followed by " /", and the last character is cut off, so laps of 300
            // and 310 s give "05:00 /05:10 " with a trailing space.
            paceSummaryString = paceSummaryString.substring(0, paceSummaryString.length() - 1);
            if (DEBUG) Log.d(TAG, "paceSummaryString: " + paceSummaryString);
            viewHolder.paceSummary.setVisibility(View.VISIBLE);
            viewHolder.paceSummary.setText(paceSummaryString);
        } else {
            viewHolder.paceSummary.setVisibility(View.GONE);
        }

        // Workout types 13 to 19 map to indices 5 to 11 of the sport type array, whose name
        // prefixes the time text; other types get no prefix.
        int typeIndex = 0;
        switch (_tr._workout_type) {
            case 13:
                typeIndex = 5;
                break;
            case 14:
                typeIndex = 6;
                break;
            case 15:
                typeIndex = 7;
                break;
            case 16:
                typeIndex = 8;
                break;
            case 17:
                typeIndex = 9;
                break;
            case 18:
                typeIndex = 10;
                break;
            case 19:
                typeIndex = 11;
                break;
        }

        String strSportType = "";
        if (typeIndex > 0) {
            strSportType = context.getResources().getStringArray(R.array.sport_types)[typeIndex] + " ";
        }
        Log.e(TAG, "_tr._time_interval>> " + _tr._time_interval);
        String timeInterval = strSportType + Consts.strTime(_tr._time_interval);
        viewHolder.time.setText(timeInterval);

        // A zero duration hides the race time instead of showing a zero time.
        if (_tr._time_interval == 0) {
            viewHolder.raceTime.setVisibility(View.GONE);
        } else {
            viewHolder.raceTime.setText(Consts.strTime(_tr._time_interval));
            viewHolder.raceTime.setVisibility(View.VISIBLE);
        }
        // The multi-sport table is cleared and hidden first and shown again by drawMultiSportTable
        // only when there are legs.
        viewHolder.multiSportLayout.setVisibility(View.GONE);
        viewHolder.multiSportLayout.removeAllViews();
        if (_tr.multiSports != null && _tr.multiSports.size() > 0) {
            drawMultiSportTable();
        }

        // The photo strip is hidden unless the record has photos.
        viewHolder.picLayout.setVisibility(View.GONE);
        if (_tr._photos != null && _tr._photos.size() > 0) {
            if (_tr._photos.size() == 1) {
                int w = Resources.getSystem().getDisplayMetrics().widthPixels;
                int h = 500;

                if (_tr._photos.get(0).height > 0
                        && _tr._photos.get(0).width > 0) {
                    // A single photo keeps its aspect ratio at full screen width, e.g. 1080 px
                    // wide and a 1200 by 900 photo gives 810 px; with unknown size the height
                    // stays 500 px.
                    h = w * _tr._photos.get(0).height / _tr._photos.get(0).width;
                }
                viewHolder.picLayout.getLayoutParams().height = h;
            } else {
                // Two or more photos use a fixed height of 200 dp.
                viewHolder.picLayout.getLayoutParams().height = UtilsMgr.dpToPixel(_parent_layout.getContext(), 200);
            }
            viewHolder.picLayout.requestLayout();
            viewHolder.picLayout.setVisibility(View.VISIBLE);

            viewHolder.pic2Layout.setVisibility(View.GONE);

            viewHolder.pic3Layout.setVisibility(View.GONE);

            // Each thumbnail stores its index in the record before opening the photo page, so the
            // page can start at the tapped photo.
            viewHolder.pic1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _tr._photo_idx = 0;
                    Activity activity = (Activity) _parent_layout.getContext();
                    if (activity != null && activity instanceof MWMainActivity)
                        ((MWMainActivity) activity).replaceFragment(FragUtils.FragID.PHOTOS, false, true, _tr);
                }
            });
            UtilsMgr.getImageLoader(context).displayImage(_tr._photos.get(0).url, viewHolder.pic1, UtilsMgr.getDisplayOptions(), null);

            if (_tr._photos.size() >= 2) {
                viewHolder.pic2Layout.setVisibility(View.VISIBLE);

                viewHolder.pic3Layout.setVisibility(View.GONE);

                viewHolder.pic2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _tr._photo_idx = 1;
                        Activity activity = (Activity) _parent_layout.getContext();
                        if (activity != null && activity instanceof MWMainActivity)
                            ((MWMainActivity) activity).replaceFragment(FragUtils.FragID.PHOTOS, false, true, _tr);
                    }
                });
                UtilsMgr.getImageLoader(context).displayImage(_tr._photos.get(1).url, viewHolder.pic2, UtilsMgr.getDisplayOptions(), null);
                if (_tr._photos.size() >= 3) {
                    viewHolder.pic3Layout.setVisibility(View.VISIBLE);

                    viewHolder.morePic.setVisibility(View.GONE);
                    viewHolder.pic3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _tr._photo_idx = 2;
                            Activity activity = (Activity) _parent_layout.getContext();
                            if (activity != null && activity instanceof MWMainActivity)
                                ((MWMainActivity) activity).replaceFragment(FragUtils.FragID.PHOTOS, false, true, _tr);
                        }
                    });
                    UtilsMgr.getImageLoader(context).displayImage(_tr._photos.get(2).url, viewHolder.pic3, UtilsMgr.getDisplayOptions(), null);
                    // More than three photos adds a count badge, e.g. five photos show +2.
                    if (_tr._photos.size() > 3) {
                        int more_photo_num = _tr._photos.size() - 3;
                        viewHolder.morePic.setVisibility(View.VISIBLE);
                        viewHolder.morePic.setText("+" + more_photo_num);
                    }
                }
            }
        }

        // Detail mode clears old table rows first, because drawPaceTable and drawLapTable only
        // append.
        if (_detail_mode) {
            // TABLES
            if (viewHolder.paceTableRowLayout.getChildCount() > 0) {
                viewHolder.paceTableRowLayout.removeAllViews();
            }
            if (viewHolder.lapTableRowLayout.getChildCount() > 0) {
                viewHolder.lapTableRowLayout.removeAllViews();
            }

            // Gomore data is fetched in the background on every detail bind; its charts are added
            // only if the fetch succeeds.
            getGomoreData(_parent_layout.getContext(), _tr._id);

            // The table frame is shown when km laps exist for unit 1, mile laps exist for unit 2,
            // or raw lap data exists.
            if (_tr._ana != null && ((_user_unit == 1 && _tr._ana.lap_time_km != null && _tr._ana.lap_time_km.length > 0) ||
                    (_user_unit == 2 && _tr._ana.lap_time_mi != null && _tr._ana.lap_time_mi.length > 0) ||
                    (_tr._ana.lap_time_ary != null && _tr._ana.lap_time_ary.length > 0 && _tr._ana.lap_time_ary != null && _tr._ana.lap_time_ary.length > 0))) {
                viewHolder.tableLayout.setVisibility(View.VISIBLE);
                long[] lap_time = null;
                // Pace rows use the lap array matching the viewer's unit; for any unit other than
                // 1 or 2 it stays null and no pace table is drawn.
                if ((_user_unit == 1 && _tr._ana.lap_time_km != null) ||
                        (_user_unit == 2 && _tr._ana.lap_time_mi != null)) {
                    if (_user_unit == 1) lap_time = _tr._ana.lap_time_km;
                    else if (_user_unit == 2) lap_time = _tr._ana.lap_time_mi;
                }
                boolean has_pace_rows = false;
                if (lap_time != null && lap_time.length > 0) has_pace_rows = true;
                if (has_pace_rows == true) {
                    // The waypoint task runs in the background; on success its callback builds the
                    // altitude chart. It also receives the pace table views.
                    TrLoadWPTTask task = new TrLoadWPTTask(_parent_layout.getContext(), _tr, viewHolder.paceTableRowLayout, viewHolder.paceTableLayout, _user_unit);
                    task.setTaskCallback(new TrLoadWPTTask.TaskCallback() {
                        public void onFinish(boolean result) {
                            if (result) createAltitudeChart(_tr);
                        }
                    });
                    task.execute();

                    viewHolder.paceTableLayout.setVisibility(View.VISIBLE);
                    final int pt_rows = lap_time.length;
                    // Only the first ten rows are drawn at once; for more, an expand button draws
                    // the rest without a header and then hides itself, e.g. 23 laps give rows 0 to
                    // 9 now and 10 to 22 on tap.
                    if (pt_rows <= 10) {
                        drawPaceTable(0, pt_rows, true);
                        viewHolder.morePaceRow.setVisibility(View.GONE);
                    } else {
                        drawPaceTable(0, 10, true);
                        viewHolder.morePaceRow.setVisibility(View.VISIBLE);
                        viewHolder.morePaceRow.setText(R.string.spread_analysis);
                        viewHolder.morePaceRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                drawPaceTable(10, pt_rows, false);
                                viewHolder.morePaceRow.setVisibility(View.GONE);
                            }
                        });
                    }

                    // If the draw added no rows, the pace table is hidden and counted as absent
                    // for the final visibility check.
                    if (viewHolder.paceTableRowLayout.getChildCount() <= 0) {
                        viewHolder.paceTableLayout.setVisibility(View.GONE);
                        has_pace_rows = false;
                    }
                } else {
                    viewHolder.paceTableLayout.setVisibility(View.GONE);
                }

                boolean has_lap_rows = false;
                final double lap_dist_ary[] = _tr._ana.lap_dist_ary;
                final long lap_time_ary[] = _tr._ana.lap_time_ary;
                // The lap table needs at least two laps in both the time and distance arrays.
                if (lap_dist_ary != null && lap_dist_ary.length >= 2 &&
                        lap_time_ary != null && lap_time_ary.length >= 2) has_lap_rows = true;
                if (has_lap_rows == true) {
                    viewHolder.lapTableLayout.setVisibility(View.VISIBLE);
                    int min_lap = 0;
                    int pace_min = 100000000;
                    int current_pace;
                    // Finds the fastest lap, the lowest positive seconds per km, among all laps
                    // but the last; zero-distance laps are skipped. Example: 300 s over 1 km, 290
                    // s over 1 km, then 80 s over 0.3 km gives min_lap 1. If no lap qualifies it
                    // stays 0.
                    for (int i = 0; i < lap_time_ary.length - 1; ++i) {
                        current_pace = 0;
                        if (lap_dist_ary[i] > 0) {
                            current_pace = (int) (lap_time_ary[i] / lap_dist_ary[i]);
                        }
                        if (current_pace > 0 && current_pace < pace_min) {
                            min_lap = i;
                            pace_min = current_pace;
                        }
                    }

                    // The same ten-row split as the pace table; the reference lap is copied to a
                    // final so the expand listener can use it.
                    final int lt_rows = _tr._ana.lap_time_ary.length;
                    if (lt_rows <= 10) {
                        drawLapTable(0, lt_rows, min_lap, true);
                        viewHolder.moreLapRow.setVisibility(View.GONE);
                    } else {
                        drawLapTable(0, 10, min_lap, true);
                        viewHolder.moreLapRow.setVisibility(View.VISIBLE);
                        viewHolder.moreLapRow.setText(R.string.spread_lapanalysis);
                        final int fmin_lap = min_lap;
                        viewHolder.moreLapRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                drawLapTable(10, lt_rows, fmin_lap, false);
                                viewHolder.moreLapRow.setVisibility(View.GONE);
                            }
                        });
                    }
                    if (viewHolder.lapTableRowLayout.getChildCount() <= 0) {
                        viewHolder.lapTableLayout.setVisibility(View.GONE);
                        has_lap_rows = false;
                    }
                } else {
                    viewHolder.lapTableLayout.setVisibility(View.GONE);
                }
                // The table frame is hidden when neither table ended up with rows.
                if (has_pace_rows == false && has_lap_rows == false) {
                    viewHolder.tableLayout.setVisibility(View.GONE);
                }
            } else {
                viewHolder.tableLayout.setVisibility(View.GONE);
            }

            // MARKER INFO
            boolean has_start_point = _tr._ana != null && _tr._ana.hasStartPoint();
            if (has_start_point) {
                // Records with view level 1 or 4 hide the map from anyone but the owner and show a
                // notice instead, though the map info block itself stays visible.
                if ((_tr._view_level == 1 ||
                        _tr._view_level == 4) && _tr._owner.id != _user_id) {
                    viewHolder.mapLayout.setVisibility(View.GONE);
                    viewHolder.hideMapText.setVisibility(View.VISIBLE);
                }
                viewHolder.mapInfoLayout.setVisibility(View.VISIBLE);
                viewHolder.fakeMap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity activity = (Activity) _parent_layout.getContext();
                        if (activity != null && activity instanceof MWMainActivity)
                            ((MWMainActivity) activity).replaceFragment(FragUtils.FragID.MAP, false, true, _tr);
                    }
                });
            } else {
                viewHolder.mapInfoLayout.setVisibility(View.GONE);
            }

            // CHART

            if (_tr.hrSection != null && _tr.hrSection.length > 0 && _tr._owner.id == _user_id) {
                // The heart-rate zone chart is for the owner only, needs section data, and is
                // skipped for workout type 9.
                if (_tr._workout_type != 9) {
                    viewHolder.horizontalBarChart.setVisibility(View.VISIBLE);

                    ArrayList<BarEntry> entries = new ArrayList<>();

                    // Each zone's value becomes one bar at its index, and its label shows the
                    // value as a whole percent.
                    for (int i = 0; i < _tr.hrSection.length; i++) {
                        entries.add(new BarEntry(_tr.hrSection[i].floatValue(), i));
                    }

                    BarDataSet dataSet = new BarDataSet(entries, "");
                    dataSet.setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float v, Entry entry, int i, ViewPortHandler viewPortHandler) {
                            return (int) v + "%";
                        }
                    });

                    // Exactly five zone labels are made, one per chart title below.
                    ArrayList<String> labels = new ArrayList<>();
                    String hr_zone = context.getString(R.string.hr_zone);
                    labels.add(hr_zone + "1");
                    labels.add(hr_zone + "2");
                    labels.add(hr_zone + "3");
                    labels.add(hr_zone + "4");
                    labels.add(hr_zone + "5");
                    BarData data = new BarData(labels, dataSet);
                    data.setValueTextSize(16);

                    viewHolder.horizontalBarChart.setTouchEnabled(false);
                    viewHolder.horizontalBarChart.getLegend().setEnabled(false);
                    viewHolder.horizontalBarChart.setDescription("");
                    viewHolder.horizontalBarChart.getAxisRight().setDrawLabels(false);
                    viewHolder.horizontalBarChart.getXAxis().setDrawGridLines(false);
                    viewHolder.horizontalBarChart.setData(data);
                    viewHolder.horizontalBarChart.invalidate();

                    final int hrMax = _tr.hrMax;

                    viewHolder.chartDescriptionLayout.setVisibility(View.VISIBLE);
                    viewHolder.chartTitle1.setText("1：" + context.getString(R.string.hr_zone_1));
                    viewHolder.chartTitle2.setText("2：" + context.getString(R.string.hr_zone_2));
                    viewHolder.chartTitle3.setText("3：" + context.getString(R.string.hr_zone_3));
                    viewHolder.chartTitle4.setText("4：" + context.getString(R.string.hr_zone_4));
                    viewHolder.chartTitle5.setText("5：" + context.getString(R.string.hr_zone_5));

                    // Zone bounds are fixed fractions of the max heart rate, truncated; e.g. 190
                    // gives 123~150, 150~169, 169~174, 174~185 and 185~190.
                    viewHolder.chartDescription1.setText((int) (hrMax * 0.65) + "~" + (int) (hrMax * 0.79));
                    viewHolder.chartDescription2.setText((int) (hrMax * 0.79) + "~" + (int) (hrMax * 0.89));
                    viewHolder.chartDescription3.setText((int) (hrMax * 0.89) + "~" + (int) (hrMax * 0.92));
                    viewHolder.chartDescription4.setText((int) (hrMax * 0.92) + "~" + (int) (hrMax * 0.975));
                    viewHolder.chartDescription5.setText((int) (hrMax * 0.975) + "~" + hrMax);
                    // The red font tag marks the tappable part; tapping the text opens the
                    // personal settings page.
                    String strShowMoreDescription = String.format(context.getString(R.string.max_heart_rate_and_setting), hrMax) + " <font color='#FF0000'>" + context.getString(R.string.click_here) + "</font>" + context.getString(R.string.set_max_heart_rate);
                    viewHolder.horizontalBarChartDescription.setText(Html.fromHtml(strShowMoreDescription));
                    viewHolder.horizontalBarChartDescription.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MWMainActivity) context).replaceFragment(FragUtils.FragID.PERSONAL_EDIT, false, true, null);
                        }
                    });
                }
            }

            // Per-km heart rate is drawn as a line with one point per array entry, labelled 1, 2,
            // 3 and so on.
            if (_tr.hrKmBpm != null && _tr.hrKmBpm.length() > 0) {
                viewHolder.lineChart.setVisibility(View.VISIBLE);

                ArrayList<Entry> entries = new ArrayList<>();

                // Only JSONException is caught for a bad entry; Float.parseFloat still throws on
                // text that is not a number.
                for (int i = 0; i < _tr.hrKmBpm.length(); i++) {
                    try {
                        String hrKm = _tr.hrKmBpm.get(i).toString();
                        entries.add(new Entry(Float.parseFloat(hrKm), i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                LineDataSet dataSet = new LineDataSet(entries, "");
                dataSet.setLineWidth(10);
                dataSet.setValueTextSize(15);
                dataSet.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                        return String.valueOf((int) value);
                    }
                });

                List<ILineDataSet> dataSets = new ArrayList<>();
                dataSets.add(dataSet);

                ArrayList<String> labels = new ArrayList<>();
                for (int i = 0; i < _tr.hrKmBpm.length(); i++) {
                    labels.add(String.valueOf(i + 1));
                }

                LineData data = new LineData(labels, dataSets);

                viewHolder.lineChart.setTouchEnabled(false);
                viewHolder.lineChart.getLegend().setEnabled(false);
                viewHolder.lineChart.setDescription("");
                viewHolder.lineChart.getAxisRight().setDrawLabels(false);
                viewHolder.lineChart.setData(data);
                viewHolder.lineChart.invalidate();
            }


            // The 100 m heart-rate chart is drawn in detail mode only.
            showHrChart(_tr);
        }

        // Per-minute heart rate for workout type 9; in list mode the chart field is null and
        // showLineChart returns at once.
        if (_tr._workout_type == 9) {
            showLineChart(viewHolder.hrMinChart,
                    viewHolder.hrMinChartTitle,
                    String.format("%s(%s)",context.getString(R.string.avg_heart_rate), context.getString(R.string.minute)),
                    _tr.hrMin);
        }


        // 狀態
        String statusString;
        viewHolder.statusLayoutNew.setVisibility(View.VISIBLE);
        // Feeling values 1 to 6 select the matching status image and the feel string at index
        // value minus 1, for both layouts; any other value hides only the new-layout status row.
        switch (_tr._status) {
            case 1:
                viewHolder.statusImage.setImageResource(R.drawable.daily_status_1);
                statusString = _parent_layout.getContext().getResources().getStringArray(R.array.array_feel)[0];
                statusString = String.format(_parent_layout.getContext().getString(R.string.feeling), statusString);
                viewHolder.statusText.setText(statusString);

                viewHolder.statusImageNew.setImageResource(R.drawable.daily_status_1);
                statusString = _parent_layout.getContext().getResources().getStringArray(R.array.array_feel)[0];
                statusString = String.format(_parent_layout.getContext().getString(R.string.feeling), statusString);
                viewHolder.statusTextNew.setText(statusString);
                break;
            case 2:
                viewHolder.statusImage.setImageResource(R.drawable.daily_status_2);
                statusString = _parent_layout.getContext().getResources().getStringArray(R.array.array_feel)[1];
                statusString = String.format(_parent_layout.getContext().getString(R.string.feeling), statusString);
                viewHolder.statusText.setText(statusString);

                viewHolder.statusImageNew.setImageResource(R.drawable.daily_status_2);
                statusString = _parent_layout.getContext().getResources().getStringArray(R.array.array_feel)[1];
                statusString = String.format(_parent_layout.getContext().getString(R.string.feeling), statusString);
                viewHolder.statusTextNew.setText(statusString);
                break;
            case 3:
                viewHolder.statusImage.setImageResource(R.drawable.daily_status_3);
                statusString = _parent_layout.getContext().getResources().getStringArray(R.array.array_feel)[2];
                statusString = String.format(_parent_layout.getContext().getString(R.string.feeling), statusString);
                viewHolder.statusText.setText(statusString);

                viewHolder.statusImageNew.setImageResource(R.drawable.daily_status_3);
                statusString = _parent_layout.getContext().getResources().getStringArray(R.array.array_feel)[2];
                statusString = String.format(_parent_layout.getContext().getString(R.string.feeling), statusString);
                viewHolder.statusTextNew.setText(statusString);
                break;
            case 4:
                viewHolder.statusImage.setImageResource(R.drawable.daily_status_4);
                statusString = _parent_layout.getContext().getResources().getStringArray(R.array.array_feel)[3];
                statusString = String.format(_parent_layout.getContext().getString(R.string.feeling), statusString);
                viewHolder.statusText.setText(statusString);

                viewHolder.statusImageNew.setImageResource(R.drawable.daily_status_4);
                statusString = _parent_layout.getContext().getResources().getStringArray(R.array.array_feel)[3];
                statusString = String.format(_parent_layout.getContext().getString(R.string.feeling), statusString);
                viewHolder.statusTextNew.setText(statusString);
                break;
            case 5:
                viewHolder.statusImage.setImageResource(R.drawable.daily_status_5);
                statusString = _parent_layout.getContext().getResources().getStringArray(R.array.array_feel)[4];
                statusString = String.format(_parent_layout.getContext().getString(R.string.feeling), statusString);
                viewHolder.statusText.setText(statusString);

                viewHolder.statusImageNew.setImageResource(R.drawable.daily_status_5);
                statusString = _parent_layout.getContext().getResources().getStringArray(R.array.array_feel)[4];
                statusString = String.format(_parent_layout.getContext().getString(R.string.feeling), statusString);
                viewHolder.statusTextNew.setText(statusString);
                break;
            case 6:
                viewHolder.statusImage.setImageResource(R.drawable.daily_status_6);
                statusString = _parent_layout.getContext().getResources().getStringArray(R.array.array_feel)[5];
                statusString = String.format(_parent_layout.getContext().getString(R.string.feeling), statusString);
                viewHolder.statusText.setText(statusString);

                viewHolder.statusImageNew.setImageResource(R.drawable.daily_status_6);
                statusString = _parent_layout.getContext().getResources().getStringArray(R.array.array_feel)[5];
                statusString = String.format(_parent_layout.getContext().getString(R.string.feeling), statusString);
                viewHolder.statusTextNew.setText(statusString);
                break;
            default:
                viewHolder.statusLayoutNew.setVisibility(View.GONE);
                break;
        }

        // 心情
        viewHolder.descText.setVisibility(View.GONE);
        // The description is shown only in detail mode and only when non-empty.
        if (_detail_mode && _tr._description != null && !TextUtils.isEmpty(_tr._description)) {
            viewHolder.descText.setText(_tr._description);
            viewHolder.descText.setVisibility(View.VISIBLE);
        }

        // The action view is rebound on every bind; only list rows get the link to the full
        // record.
        viewHolder.actionLikeCommentView.setupTrainingRecord(_tr);
        if (!_detail_mode) {
            viewHolder.actionLikeCommentView.setMoreLayoutEnable(true);
        }

        viewHolder.actionLikeCommentView.setActionListener(new ActionLikeCommentView.MyActionListener() {
            @Override
            public void onClickAction(ActionLikeCommentView.MyAction action) {
                switch (action) {
                    case ACTION_SHOW_LIKE_LIST:
                        prepareShowLikeList();
                        break;
                    case ACTION_COMMENT:
                        // Comments from the action bar carry the typed text and no image.
                        prepareLeaveComment(viewHolder.actionLikeCommentView.getComment(), null);
                        break;
                    case ACTION_LIKE:
                        prepareSetLike(_tr);
                        break;
                    case ACTION_CHOOSE_PHOTO:
                        if (DEBUG) Log.e(TAG, "ACTION_CHOOSE_PHOTO _tr>> " + _tr + ", _evt>> " + _evt);
                        if (_tr != null && _evt != null) {
                            // Photo actions go to the host with this view, and only when both
                            // record and host exist.
                            _evt.choosePhoto(_tr, currentView);
                        }
                        break;
                    case ACTION_TAKE_PICTURE:
                        if (DEBUG) Log.e(TAG, "ACTION_TAKE_PICTURE _tr>> " + _tr + ", _evt>> " + _evt);
                        if (_tr != null && _evt != null) {
                            _evt.takePicture(_tr, currentView);
                        }
                        break;
                    case ACTION_MORE_DETAIL:
                        ((MWMainActivity) context).replaceFragment(FragUtils.FragID.RECORD, false, true, _tr);
                        break;
                }
            }
        });

    }

    /**
     * Writes the name into both the list-style and dive-style name views so either layout shows
     * it.
     */
    private void refreshUserName(String userName) {
        viewHolder.profileText.setText(userName);
        viewHolder.profileTextNew.setText(userName);
    }

    /**
     * Draws heart rate per 100 m as a line chart when data exists. The first sample gets an extra
     * entry and an extra label of 0; other labels show (i + 1) × 0.1 km with no decimals, and only
     * every tenth label is drawn.
     */
    private void showHrChart(TrainingRecord tr) {
        if (tr.hrBpm100m != null && tr.hrBpm100m.length() > 0) {
            viewHolder.lineChartHr.setVisibility(View.VISIBLE);

            ArrayList<Entry> entries = new ArrayList<>();

            for (int i = 0; i < _tr.hrBpm100m.length(); i++) {
                try {

                    String hr100m = _tr.hrBpm100m.get(i).toString();
                    if (i == 0) {
                        entries.add(new Entry(Float.parseFloat(hr100m), i));
                    }

                    entries.add(new Entry(Float.parseFloat(hr100m),i));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            LineDataSet dataSet = new LineDataSet(entries, "");
            dataSet.setLineWidth(10);
            dataSet.setValueTextSize(15);
            dataSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    return String.valueOf((int) value);
                }
            });

            List<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet);

            ArrayList<String> labels = new ArrayList<>();
            for (int i = 0; i < _tr.hrBpm100m.length(); i++) {
                // With no decimals, 1.5 km rounds up to 2km, so several neighbouring labels can
                // share one text.
                String kmText = String.format("%.0fkm", (i + 1) * 0.1);
                if (i == 0) {
                    labels.add("0");
                }
                labels.add(kmText);
            }

            LineData data = new LineData(labels, dataSets);

            viewHolder.lineChartHr.setTouchEnabled(false);
            viewHolder.lineChartHr.getLegend().setEnabled(false);
            viewHolder.lineChartHr.setDescription("");
            viewHolder.lineChartHr.getAxisRight().setDrawLabels(false);
            viewHolder.lineChartHr.setData(data);
            viewHolder.lineChartHr.getXAxis().setLabelsToSkip(9);
            viewHolder.lineChartHr.invalidate();
        }
    }

    /**
     * Fills any line chart from a JSON array of numbers and shows it; it does nothing for a null
     * chart or an empty or null array. The title is set only when both the title view and the text
     * exist. Like the 100 m chart, the first value gets an extra entry and a 0 label, then labels
     * run 1, 2, 3, and only every tenth is drawn.
     */
    private void showLineChart(LineChart chart, TextView titleTextView,  String title, JSONArray array) {
        if (chart == null || array == null || array.length() == 0) return;

        if (titleTextView != null && !TextUtils.isEmpty(title)) {
            titleTextView.setText(title);
            titleTextView.setVisibility(View.VISIBLE);
        }

        chart.setVisibility(View.VISIBLE);

        List<String> labels = new ArrayList<>();

        ArrayList<Entry> entries = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                String label = String.format("%d", i + 1);
                if (i == 0) {
                    labels.add("0");
                    entries.add(new Entry(Float.parseFloat(array.get(i).toString()), i));
                }
                labels.add(label);
                entries.add(new Entry(Float.parseFloat(array.get(i).toString()), i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        LineDataSet dataSet = new LineDataSet(entries, "");
        dataSet.setLineWidth(10);
        dataSet.setValueTextSize(15);
        dataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                return String.valueOf((int) value);
            }
        });

        List<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);

        LineData data = new LineData(labels, dataSets);

        chart.setTouchEnabled(false);
        chart.getLegend().setEnabled(false);
        chart.setDescription("");
        chart.getAxisRight().setDrawLabels(false);
        chart.setData(data);
        chart.getXAxis().setLabelsToSkip(9);
        chart.invalidate();
    }

    /**
     * Starts the Gomore fetch for the record; on failure nothing is drawn and no error is shown.
     */
    private void getGomoreData(Context context, String recordId) {
        GetGomoreDataTask task = new GetGomoreDataTask(context, recordId);
        task.setupTaskCallback(new GetGomoreDataTask.TaskCallback() {
            @Override
            public void onFinish(boolean result, GomoreData gomoreData) {
                if (result) {
                    refreshGomoreChart(gomoreData);
                }
            }
        });
        task.execute();
    }

    /**
     * Stores the data, then appends three training-effect charts and a legend of score bands from
     * 0.0 to 5.9 to the Gomore frame. The views are appended, and nothing here clears the frame
     * first.
     */
    private void refreshGomoreChart(final GomoreData gomoreData) {
        if (gomoreData != null) {
            this.gomoreData = gomoreData;
            viewHolder.layoutGomore.addView(new MyHighChart(_parent_layout.getContext(), null, "training_effect_stamina", gomoreData.getTraining_effect_stamina()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            viewHolder.layoutGomore.addView(new MyHighChart(_parent_layout.getContext(), null, "training_effect_aerobic", gomoreData.getTraining_effect_aerobic()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            viewHolder.layoutGomore.addView(new MyHighChart(_parent_layout.getContext(), null, "training_effect_anaerobic", gomoreData.getTraining_effect_anaerobic()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));


            viewHolder.layoutGomore.addView(new ChartDescriptionView(_parent_layout.getContext(), null, "0.0 ~ 1.9 無效果\n2.0 ~ 2.9 維持能力\n3.0 ~ 3.9 提高能力\n4.0 ~ 4.9 大幅強化能力\n5.0 ~ 5.9 過度運動"), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Opens the like list for this record with a like type of 1.
     */
    private void prepareShowLikeList() {
        LikeInfo _info = new LikeInfo();
        _info.setLikeRecordId(_tr._id);
        _info.setLikeType(1);
        ((MWMainActivity) _parent_layout.getContext()).replaceFragment(FragUtils.FragID.LIKE_LIST, false, true, _info);
    }


    /**
     * Posts the comment text and an optional image file in the background. On success the new
     * comment is added to the record and the action view rebuilt; the loading indicator is
     * dismissed whether or not it succeeded.
     */
    public void prepareLeaveComment(String text, File imageFile) {
        AddCommentToRecordTask addCommentToRecordTask = new AddCommentToRecordTask(context, _tr._id, text, imageFile);
        addCommentToRecordTask.setupAddCommentTaskCallback(new AddCommentToRecordTask.TaskCallback() {
            public void onFinish(boolean isSuccess, TrainingRecord.Comment newComment) {
                if (isSuccess) {
                    refreshCommentView(newComment);
                }
                hideLoadingAction();
            }
        });
        addCommentToRecordTask.execute();
    }

    /**
     * Guards against a missing holder or action view, then hides the comment loading indicator.
     */
    private void hideLoadingAction() {
        if (viewHolder != null && viewHolder.actionLikeCommentView != null) {
            viewHolder.actionLikeCommentView.dismissCommentLoading();
        }
    }

    /**
     * Adds the comment to the record as the owner's, then rebinds the action view so counts and
     * lists match.
     */
    public void refreshCommentView(TrainingRecord.Comment newComment) {
        _tr.addCommentByOwner(newComment);
        if (viewHolder.actionLikeCommentView != null) {
            viewHolder.actionLikeCommentView.setupTrainingRecord(_tr);
        }
    }

    /**
     * Passes the race name, race id as text, rating score and comment to the rating page.
     */
    private void prepareModifyRating() {
        Bundle _args = new Bundle();
        _args.putString("race_name", _tr.raceName);
        _args.putString("race_id", String.valueOf(_tr.getRaceId()));
        _args.putInt("race_rating_score", _tr.getRatingScore());
        _args.putString("race_rating_comment", _tr.getRatingComment());
        ((MWMainActivity) context).replaceFragment(FragUtils.FragID.RATING, false, true, _args);
    }

    /**
     * The parameter shadows the field but the caller passes the field itself. The success flag
     * from the task is not checked; the returned liked state is applied either way.
     */
    private void prepareSetLike(TrainingRecord _tr) {
        SetRecordLikeTask task = new SetRecordLikeTask(context, _tr);
        task.setLikeRecordCallback(new SetRecordLikeTask.LikeRecordCallback() {
            @Override
            public void onFinish(boolean isSuccess, boolean isLiked) {
                handleLikeAction(isLiked);
            }
        });
        task.execute();
    }

    /**
     * Updates the local copy to match the server's answer: liked puts the viewer at the front of
     * the likes, unliked removes the viewer by id, then the action view is rebound.
     */
    private void handleLikeAction(boolean isLiked) {
        _tr._is_liked = isLiked;
        if (isLiked) {
            _tr.addLikeToFront(_user_id, _user_name, _user_icon_url);
        } else {
            _tr.removeLike(_user_id);
        }

        if (viewHolder.actionLikeCommentView != null) {
            viewHolder.actionLikeCommentView.setupTrainingRecord(_tr);
        }
    }

    private void createAltitudeChart(TrainingRecord tr) {
        if (tr._ana == null) {
            if (!tr._ana.hasStartPoint()
                    || (tr._wpt == null
                    || tr._wpt._altitudes == null
                    || tr._wpt._coordinates == null)) return;
        }
        // The height gain and altitude range decide whether a profile is worth drawing.
        double ascent = tr._ana.total_ascent;
        double earth_ascent = tr._ana.earth_total_ascent;
        int alt_diff = tr._ana.alt_diff;
        int altMin = 0;
        int altMax = 0;
        int tmp_alt_diff = 0;
        if (tr._wpt._altitudes != null) {
            // Sorting a copy finds the lowest and highest altitude without reordering the waypoint
            // array used for the chart below.
            int[] sort_alt = Arrays.copyOf(tr._wpt._altitudes, tr._wpt._altitudes.length);
            if (sort_alt != null && sort_alt.length > 1) {
                Arrays.sort(sort_alt);
                altMin = sort_alt[0];
                altMax = sort_alt[sort_alt.length - 1];
                tmp_alt_diff = altMax - altMin;
            }
        }

        // The earth-based ascent is preferred when positive, and the larger of the stored and
        // computed altitude range is kept.
        if (earth_ascent > 0) ascent = earth_ascent;
        if (tmp_alt_diff > alt_diff) alt_diff = tmp_alt_diff;

        if (DEBUG)
            Log.e(TAG, "DebugAltitude total_ascent>> " + ascent + ", alt_diff>> " + alt_diff + ", altMax: " + altMax + ", altMin: " + altMin);
        // The chart is drawn only when ascent is over 100 m and the range over 45 m, e.g. 150 m of
        // ascent over altitudes from 20 to 90 m gives a range of 70 and draws.
        if (ascent <= 100 || alt_diff <= 45) {
            if (DEBUG) Log.e(TAG, "createAltitudeChart no CustomLineChartNew");
            return;
        }

        int altitudes[] = tr._wpt._altitudes;
        ArrayList<LatLng> coordinates = tr._wpt._coordinates;
        int ptd_size = altitudes.length;
        LatLng start_coord = null, previous_coord = null;
        float total_dist = 0;
        float distance_flag = 0;

        ArrayList<Entry> profileHeight = new ArrayList<>();
        List<String> xAxi = new ArrayList<>();
        // One point per altitude; the coordinates list needs at least as many entries. The first x
        // label is S, the last is E, and the ones between show the running distance in km with one
        // decimal.
        for (int lc = 0; lc < ptd_size; ++lc) {
            profileHeight.add(new Entry(altitudes[lc], lc));
            LatLng coord = coordinates.get(lc);
            if (start_coord == null) {
                start_coord = coord;
                xAxi.add("S");
            } else {
                if (lc == ptd_size - 1) {
                    xAxi.add("E");
                } else {
                    float distance[] = new float[1];
                    // Location.distanceBetween returns metres between consecutive points, added up
                    // and divided by 1000 for the label.
                    Location.distanceBetween(
                            previous_coord.latitude,
                            previous_coord.longitude,
                            coord.latitude,
                            coord.longitude,
                            distance);
                    distance_flag += distance[0];
                    total_dist = distance_flag / 1000f;
                    xAxi.add(String.format("%.1f", total_dist));
                }
            }
            previous_coord = coord;
        }
        String chartDescription = context.getString(R.string.item_altitude);

        customLineChartNew = new CustomLineChartNew(context, null, chartDescription, xAxi, profileHeight, 3, -1, 0);
        viewHolder.layoutAltitude.addView(customLineChartNew);
    }

    /**
     * The race button only writes a log line.
     */
    private void goRace(){
        Log.d(TAG, "Go race");
    }

    /**
     * Distances between 41 and 43 km are labelled as a marathon and between 20 and 22 km as a half
     * marathon, both hiding the unit; the km test applies whatever the viewer's unit. Other
     * distances get two decimals, converted to miles when asked.
     */
    private String getRaceDistanceString(double distance, boolean unitMile) {
        if (distance >= 41 && distance <= 43) {
            viewHolder.raceDistanceUnit.setVisibility(View.GONE);
            return context.getString(R.string.marathon);
        }
        if (distance >= 20 && distance <= 22) {
            viewHolder.raceDistanceUnit.setVisibility(View.GONE);
            return context.getString(R.string.half_marathon);
        }
        if (unitMile)
            return String.format(distanceFormat, distance * 0.621371192);
        else {
            return String.format(distanceFormat, distance);
        }
    }

    /**
     * Shows a full-size share dialog. Any dialog already shown under the same tag is removed in
     * the same transaction, which is added to the back stack. Its buttons open the sport picture
     * page, share a link through the Facebook share dialog, or just close it.
     */
    public void showDlg(final Fragment fragment) {
        FragmentTransaction transaction = ((MWMainActivity) context).getSupportFragmentManager().beginTransaction();
        Fragment previous = ((MWMainActivity) context).getSupportFragmentManager().findFragmentByTag("simple_dlg_tag");
        if (previous != null) {
            transaction.remove(previous);
        }

        transaction.addToBackStack(null);

        // The dialog is set up with no title, no action bar, no background resource, and tapping
        // outside closes it.
        final CommentEditDlgFragment c_dlg = new CommentEditDlgFragment();
        c_dlg.setWindowSize(-1, -1);
        c_dlg.setViewSize(-1, -1);
        c_dlg.setHideTitle(true);
        c_dlg.setHideActLayout(true);
        c_dlg.setDlgBackgroundResource(0);
        c_dlg.setOtherAreaClickBack(true);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dlg_share, null);
        Button shareDlg_sportPicture = view.findViewById(R.id.shareDlg_sportPicture);
        Button shareDlg_plainText = view.findViewById(R.id.shareDlg_plainText);
        Button shareDlg_cancel = view.findViewById(R.id.shareDlg_cancel);

        shareDlg_sportPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                c_dlg.dismiss();
                ((MWMainActivity) context).replaceFragment(FragUtils.FragID.PICTURE, false, true, _tr);
            }
        });

        // The link share runs only when ShareDialog can show link content; its quote has a verb
        // picked by whether the workout type is 7 or 11, and the distance with two decimals.
        shareDlg_plainText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                c_dlg.dismiss();

                final ShareDialog shareDialog = new ShareDialog(fragment);
                if(ShareDialog.canShow(ShareLinkContent.class)){
                    String recordURL = "http://www.share-host.example/artapp/fbOpenGraph.php?rid=" + _tr._id + "&ver=2";
                    String type = (_tr._workout_type == 7 || _tr._workout_type == 11) ? "騎了" : "跑了";
                    String quoteStr = "使用 Marathon's World " + type + String.format("%.2f", _tr.getDistance()) + "公里。";
                    ShareLinkContent preferPage = new ShareLinkContent.Builder().setContentUrl(Uri.parse(recordURL)).setQuote(quoteStr).build();
                    shareDialog.show(preferPage, ShareDialog.Mode.AUTOMATIC);
                }
            }
        });

        shareDlg_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                c_dlg.dismiss();
            }
        });

        c_dlg.setView(view);
        c_dlg.show(transaction, "simple_dlg_tag");
    }

    /**
     * Turns a PM2.5 value into a rating text with the value in brackets: 1 to 35 good, 36 to 53
     * normal, 54 to 70 bad, over 70 dangerous, e.g. 42 gives the normal text followed by (42).
     * Zero or less returns an empty string, which the caller skips.
     */
    private String processPM25(String pm25) {
        String strAppendages = "";

        // Integer.parseInt throws NumberFormatException for text that is not a whole number, such
        // as 12.5.
        int intPM25 = Integer.parseInt(pm25);
        if (intPM25 > 0 && intPM25 <= 35) {
            strAppendages = context.getString(R.string.item_air_quality_good) + String.format("(%s)", pm25) ;
        } else if (intPM25 > 35 && intPM25 <= 53) {
            strAppendages = context.getString(R.string.item_air_quality_normal) + String.format("(%s)", pm25);
        } else if (intPM25 > 53 && intPM25 <= 70) {
            strAppendages = context.getString(R.string.item_air_quality_bad) + String.format("(%s)", pm25);
        } else if (intPM25 > 70) {
            strAppendages = context.getString(R.string.item_air_quality_dangerous) + String.format("(%s)", pm25);
        }
        return strAppendages;
    }

    /**
     * Builds one depth entry per dive point in list order, with blank x labels, and adds the
     * resulting chart to the dive chart layout.
     */
    private void createDiveChart(ArrayList<DivePoint> dps) {
        Log.e(TAG, "createDiveChart>> " + dps.size());
        ArrayList<Entry> depthEntries = new ArrayList<>();
        ArrayList<Entry> temperatureCharts = new ArrayList<>();
        List<String> xAxi = new ArrayList<>();
        
        for (int i = 0; i < dps.size(); i++) {
            Log.e(TAG, "depth: " + dps.get(i).depth );
            Log.e(TAG, "temperature: " + dps.get(i).temperature );
            depthEntries.add(new Entry(dps.get(i).depth, i));
            temperatureCharts.add(new Entry(dps.get(i).temperature, i));
            xAxi.add("");
        }

        diveChart = new CustomLineChartNew(context, null, "", xAxi, depthEntries, 5, 2, 0);
        viewHolder.layoutDiveChart.addView(diveChart);
    }

    /**
     * Plain holder of child views filled by findViews; the detail-only fields stay null for list
     * rows.
     */
    class ViewHolder {
        ImageView medal;
        BezelImageView profileImage;
        TextView profileText;
        LinearLayout statusLayout;
        ImageView statusImage;
        TextView statusText;
        TextView uploadTime;
        TextView uploadType;
        TextView diveInfo;

        LinearLayout raceSummaryLayout;
        TextView raceName;
        TextView raceDistance;
        TextView raceDistanceUnit;
        TextView raceTime;
        TextView racePace;
        TextView raceUnit;

        RelativeLayout recordSummaryLayout;
        ImageView typeImage;
        TextView distance;
        TextView pipe1;
        TextView time;
        TextView pace;
        TextView detailText;
        TextView textViewDate;

        LinearLayout layoutRatingScoreFrame;
        RatingBar ratingBarRatingScore;
        TextView textViewRatingComment;
        TextView textViewCommentModify;
        LinearLayout layoutAddRating;
        TextView textViewRacePlanDeclaration;

        TextView paceSummary;

        LinearLayout monthLayout;
        TextView monthText;
        TextView monthValue;
        TextView monthValueUnit;

        LinearLayout goalLayout;
        TextView goalText;

        LinearLayout equipLayout;
        ImageView equipImage;
        TextView equipText;
        TextView equipValue;

        TextView descText;
        LinearLayout multiSportLayout;

        LinearLayout picLayout;
        ImageView pic1;
        LinearLayout pic2Layout;
        ImageView pic2;
        RelativeLayout pic3Layout;
        ImageView pic3;
        TextView morePic;

        LinearLayout layoutGoRace;
        ImageView imageViewGoRace;


        /**
         * The fields below are looked up only in detail mode.
         */
        LinearLayout layoutAltitude;
        HorizontalBarChart horizontalBarChart;
        LinearLayout chartDescriptionLayout;
        TextView chartTitle1;
        TextView chartTitle2;
        TextView chartTitle3;
        TextView chartTitle4;
        TextView chartTitle5;
        TextView chartDescription1;
        TextView chartDescription2;
        TextView chartDescription3;
        TextView chartDescription4;
        TextView chartDescription5;
        TextView horizontalBarChartDescription;

        LineChart lineChart;
        LineChart lineChartHr;

        TextView hrMinChartTitle;
        LineChart hrMinChart;


        // gomore information
        LinearLayout layoutGomore;
        // tables
        RelativeLayout tableLayout;
        /**
         * Pace and lap tables each have a frame, a row container that the draw methods append to,
         * and an expand button.
         */
        RelativeLayout paceTableLayout;
        LinearLayout paceTableRowLayout;
        TextView morePaceRow;
        RelativeLayout lapTableLayout;
        LinearLayout lapTableRowLayout;
        TextView moreLapRow;
        // markers
        RelativeLayout mapInfoLayout;
        TextView hideMapText;
        RelativeLayout mapLayout;
        ImageView fakeMap;


        // dive item
        RelativeLayout layoutOld;
        /**
         * Frame of the dive-style card, shown in detail mode for dive records in place of the
         * list-style card.
         */
        LinearLayout layoutFrameNew;
        BezelImageView profileImageNew;
        TextView profileTextNew;
        LinearLayout statusLayoutNew;
        ImageView statusImageNew;
        TextView statusTextNew;
        TextView uploadTimeNew;
        TextView uploadTypeNew;

        LinearLayout layoutDiveChart;

        TextView textViewMaxDepth;
        TextView textViewTemperature;
        TextView textViewTotalTime;
        TextView textViewLogIndex;
        TextView textViewPlace;
        TextView textViewDiveType;

        /**
         * Like and comment bar; rebound with the record after every like or comment change.
         */
        ActionLikeCommentView actionLikeCommentView;

    }
}
