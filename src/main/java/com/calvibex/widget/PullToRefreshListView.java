/*
 * Drives the refresh header from raw touch events. A drag that starts with the first row visible
 * is tracked from its start point, its distance is halved and turned into the header's top
 * padding, and setState swaps the text, arrow animation and spinner for each of the four states.
 * onTouchEvent moves only between DONE, PULL and RELEASE, enters REFRESHING on release, and
 * onRefreshComplete is the only way back from REFRESHING.
 */
package com.calvibex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvibex.activity.R;

/**
 * 下拉刷新列表。第0行是刷新头(不可点击)，数据从第1行开始；
 * 列表底部有一行空目录提示，由 showFooterView / hideFooterView 控制。
 * 在顶部下拉超过刷新头高度后松开，进入刷新状态并回调 onRefresh，完成后调用 onRefreshComplete。
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	// 状态：完成、下拉刷新、松开刷新、刷新中
	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;
	// 手指移动距离 : 刷新头露出高度
	private static final int RATIO = 2;

	private View header;
	private ProgressBar progress;
	private ImageView image;
	private TextView text;
	private TextView updated;
	private View footerContent;
	private Animation pullAnim;
	private Animation releaseAnim;

	private int headerHeight;
	private int state = DONE;
	private boolean recording = false;
	private int startY;
	private boolean refreshable = true;
	private OnRefreshListener refreshListener;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		header = inflater.inflate(R.layout.pull_to_refresh_header, null);
		progress = (ProgressBar) header.findViewById(R.id.refresh_progress);
		image = (ImageView) header.findViewById(R.id.refresh_image);
		text = (TextView) header.findViewById(R.id.refresh_text);
		updated = (TextView) header.findViewById(R.id.refresh_updated_time);
		// The header is measured before it is attached, with unspecified specs, to learn its
		// natural height.
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = header.getMeasuredHeight();
		// A negative top padding of the full height hides the header above the list; raising that
		// padding exposes it.
		header.setPadding(0, -headerHeight, 0, 0);
		addHeaderView(header, null, false);

		// Visibility is switched on the inner view, not the footer row, so the row stays in the
		// list while its content is shown or hidden.
		LinearLayout footer = new LinearLayout(context);
		footerContent = inflater.inflate(R.layout.empty_item_layout, footer, false);
		footerContent.setVisibility(View.GONE);
		footer.addView(footerContent);
		addFooterView(footer, null, false);

		pullAnim = AnimationUtils.loadAnimation(context, R.anim.listview_pull_refresh);
		releaseAnim = AnimationUtils.loadAnimation(context, R.anim.listview_release_refresh);
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/** enabled 为 false 时不响应下拉 */
	public void setRefreshable(boolean enabled) {
		refreshable = enabled;
	}

	public void onRefreshComplete() {
		setState(DONE);
	}

	public void setLastUpdated(String lastUpdated) {
		updated.setText(lastUpdated);
		updated.setVisibility(View.VISIBLE);
	}

	public void showFooterView() {
		footerContent.setVisibility(View.VISIBLE);
	}

	public void hideFooterView() {
		footerContent.setVisibility(View.GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshable) {
			int y = (int) ev.getY();
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Tracking starts only if the top row is visible when the finger goes down.
				recording = getFirstVisiblePosition() == 0;
				startY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag that began further down starts tracking once the top comes into view,
				// measuring from that point so the header does not jump.
				if (!recording && getFirstVisiblePosition() == 0) {
					recording = true;
					startY = y;
				}
				if (recording && state != REFRESHING) {
					// E.g. headerHeight 60: a 100-pixel drag gives dy 50, PULL and padding -10; a
					// 140-pixel drag gives 70, RELEASE and padding 10.
					int dy = (y - startY) / RATIO;
					if (dy > 0) {
						setState(dy >= headerHeight ? RELEASE : PULL);
						header.setPadding(0, dy - headerHeight, 0, 0);
						// Keeps the list at the top while the header grows.
						setSelection(0);
					} else {
						// Dragging back above the start point hides the header again.
						setState(DONE);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				recording = false;
				// Only lifting the finger in RELEASE refreshes; CANCEL or lifting before the
				// threshold closes the header, and a refresh already running is left alone.
				if (state == RELEASE && ev.getAction() == MotionEvent.ACTION_UP) {
					setState(REFRESHING);
					if (refreshListener != null)
						refreshListener.onRefresh();
				} else if (state != REFRESHING) {
					setState(DONE);
				}
				break;
			}
		}
		// The event still reaches ListView, so normal scrolling and clicks keep working.
		return super.onTouchEvent(ev);
	}

	private void setState(int newState) {
		// Repeated moves within one state return here, so animations restart only on real changes.
		if (newState == state)
			return;
		switch (newState) {
		case DONE:
			header.setPadding(0, -headerHeight, 0, 0);
			progress.setVisibility(View.GONE);
			image.clearAnimation();
			image.setVisibility(View.VISIBLE);
			text.setText(R.string.pull_refresh);
			break;
		case PULL:
			text.setText(R.string.pull_refresh);
			// 从松开刷新退回时箭头转回
			if (state == RELEASE)
				image.startAnimation(pullAnim);
			break;
		case RELEASE:
			text.setText(R.string.release_refresh);
			image.startAnimation(releaseAnim);
			break;
		case REFRESHING:
			// Zero padding shows the header at its full height while the refresh runs.
			header.setPadding(0, 0, 0, 0);
			image.clearAnimation();
			image.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			text.setText(R.string.refreshing);
			break;
		}
		// state is updated last because the PULL case reads the previous value.
		state = newState;
	}
}
