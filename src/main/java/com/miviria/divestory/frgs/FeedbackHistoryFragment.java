/*
 * Shows the user's feedback reports as a list that loads more pages when scrolled to its end. Each
 * fetch runs a GetFeedbackReportTask that is handed the shared adapter to fill and reports back
 * through onFinish with a TaskResult. Footer views carry the state: a loading footer while a task
 * runs, replaced by a no-data or no-network footer when the task ends that way, and tapping either
 * of those retries. The loading flag and previousTotal together keep the scroll listener from
 * starting a fetch until the previous one has added rows.
 */
package com.miviria.divestory.frgs;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.R;
import com.miviria.divestory.datas.FeedbackReport;
import com.miviria.divestory.datas.UserProfile;
import com.miviria.divestory.frgs.utils.GetFeedbackReportTask;
import com.miviria.divestory.frgs.utils.MWFragment;
import com.miviria.divestory.frgs.utils.TaskResult;
import com.miviria.divestory.utils.prefs.MwPref;
import com.miviria.divestory.views.FeedbackItemView;

import java.util.ArrayList;

public class FeedbackHistoryFragment extends MWFragment implements GetFeedbackReportTask.TaskCallback {

    private static final String TAG = "FeedbackHistoryFragment";
    private static final Boolean DEBUG = true;

    View mLoadingView;
    View mNoNetworkView;
    View mNoDataView;

    View view;

    private ListView listViewHistory;
    private Context mContext;
    /**
     * previousTotal is the list's total count, footers included, when the last page was seen to
     * arrive; loading starts true because onCreateView starts the first fetch itself.
     */
    private int previousTotal = 0;
    private boolean loading = true;
    private GetFeedbackReportTask getFeedbackReportTask;
    FeedbackReportAdapter feedbackReportAdapter;

    MwPref mwPref;
    UserProfile _user;

	public static FeedbackHistoryFragment newInstance() {
		return new FeedbackHistoryFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // _user stays null if the activity has no preferences, and it is passed as-is to every row
        // view.
        mwPref = ((MWMainActivity) getActivity()).getPref();
        if (mwPref != null)
            _user = mwPref.getUserProfile();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        // A view left from an earlier onCreateView is detached from its old parent before a new
        // one is inflated.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            view = inflater.inflate(R.layout.frag_feedback_history, container, false);
            listViewHistory = view.findViewById(R.id.listViewHistory);
            mContext = listViewHistory.getContext();
        } catch (InflateException e) {
            throw e;
        }

        feedbackReportAdapter = new FeedbackReportAdapter();
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLoadingView = layoutInflater.inflate(R.layout.item_loading, null);
        mNoNetworkView = layoutInflater.inflate(R.layout.item_no_network, null);
        mNoDataView = layoutInflater.inflate(R.layout.item_no_data, null);

        // All three footers are added before setAdapter so the list wraps the adapter with footer
        // support, which older platform versions need before footers can be added later. The two
        // error footers are then removed, leaving only the loading footer for the first fetch.
        listViewHistory.addFooterView(mLoadingView);
        listViewHistory.addFooterView(mNoNetworkView);
        listViewHistory.addFooterView(mNoDataView);
        listViewHistory.setAdapter(feedbackReportAdapter);

        listViewHistory.removeFooterView(mNoNetworkView);
        listViewHistory.removeFooterView(mNoDataView);

        listViewHistory.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            // The total item count includes footers. For example, after 10 reports arrive,
            // totalItemCount = 10 > 0 + 0 footers clears loading. Then 4 + 6 == 10 at the bottom
            // adds the loading footer and fetches the next page.
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (loading) {
                    // Footers are subtracted so that swapping the loading footer for a no-data or
                    // no-network footer does not look like new rows: the total and the footer
                    // count change together, so loading stays true and no further fetch starts.
                    if (totalItemCount > previousTotal + listViewHistory.getFooterViewsCount()) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }
                // Reaching the last row, footers included, starts the next fetch; loading is set
                // true so later scroll events do nothing until the row count grows.
                if(!loading && (firstVisibleItem + visibleItemCount == totalItemCount)) {
                    listViewHistory.addFooterView(mLoadingView);
                    getFeedbackReport(feedbackReportAdapter);
                    loading = true;
                }
            }
        });

        getFeedbackReport(feedbackReportAdapter);

        // Both error footers retry the same way: they remove both error footers, then fetch again
        // with the loading footer shown.
        mNoNetworkView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                listViewHistory.removeFooterView(mNoNetworkView);
                listViewHistory.removeFooterView(mNoDataView);
                refreshFeedbackReports();
            }
        });
        mNoDataView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                listViewHistory.removeFooterView(mNoNetworkView);
                listViewHistory.removeFooterView(mNoDataView);
                refreshFeedbackReports();
            }
        });

		return view;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onDestroyView() {
        // for Task & fragment switch
        super.onDestroyView();
        // Cancels the latest task when the view goes away, since its callback changes footers on
        // this list. Only the most recent task is held, because each fetch replaces the field.
        if (getFeedbackReportTask != null)
            getFeedbackReportTask.cancel(true);
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public int msgId() {
		return 262162;
	}


	@Override
	public void msgDispatch(Message msg) {
		
	}

	@Override
	public void onResume() {
		super.onResume();
		((MWMainActivity)getActivity()).addFrag(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		((MWMainActivity)getActivity()).removeFrag(this);
	}

    private void getFeedbackReport(FeedbackReportAdapter adapter) {
        // Each call makes a new task and overwrites the field; the fragment is set as delegate so
        // the result comes back through onFinish.
        getFeedbackReportTask = new GetFeedbackReportTask(mContext, adapter);
        getFeedbackReportTask.delegate = this;
        getFeedbackReportTask.execute();
    }

    public void refreshFeedbackReports() {
        // Unlike the scroll path, this leaves loading and previousTotal unchanged.
        listViewHistory.addFooterView(mLoadingView);
        getFeedbackReport(feedbackReportAdapter);
    }

    @Override
    public void onFinish(TaskResult result) {
        Log.d(TAG, "onFinish: " + result);

        // Every result removes the loading footer; only OK_NO_DATA and NG_NO_NETWORK put another
        // footer in its place, and any other result leaves none.
        listViewHistory.removeFooterView(mLoadingView);

        switch (result) {
            case OK_NO_DATA:
                listViewHistory.addFooterView(mNoDataView);
                break;
            case NG_NO_NETWORK:
                listViewHistory.addFooterView(mNoNetworkView);
                break;
            default:
                break;
        }
    }

    public class FeedbackReportAdapter extends BaseAdapter {

        /**
         * Null until the first add, so getCount returns 0 before the first page arrives.
         */
        private ArrayList<FeedbackReport> reports;

        @Override
        public int getCount() {
            return reports == null ? 0 : reports.size();
        }

        @Override
        public Object getItem(int position) {
            if (position < 0 || position >= reports.size()) {
                return null;
            }
            return reports.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FeedbackReport feedbackReport = reports.get(position);
            FeedbackItemView feedbackItemView = new FeedbackItemView(convertView, parent, _user, feedbackReport);
            // The last row hides its dashed separator, so lines appear only between rows.
            if (position == reports.size() - 1)
                feedbackItemView.hideDashedLine(true);
            else
                feedbackItemView.hideDashedLine(false);
            return feedbackItemView.getView();
        }


        /**
         * Empties the backing list but keeps the object, so the next add appends instead of
         * adopting a new list.
         */
        public void clear() {
            if (reports != null)
                reports.clear();
        }

        /**
         * The first call adopts the given list object as the backing list and ignores resetFlag.
         * Later calls clear the list when resetFlag is true and then append, skipping a null list.
         */
        public void add(ArrayList<FeedbackReport> list, boolean resetFlag) {
            if (reports == null) {
                reports = list;
                return;
            }
            if (resetFlag)
                reports.clear();
            if(list != null)
                reports.addAll(list);
        }
    }
}
