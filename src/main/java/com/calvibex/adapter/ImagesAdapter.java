/*
 * Fills a grid with one cell per file and loads each cell's square thumbnail on a background
 * thread. getView binds a cell and moves the minPosition..maxPosition window toward the requested
 * position. On a cache miss, getBitMap starts a loader that decodes the window first and then the
 * whole list into a position-keyed map, reporting each finished position through
 * OnLoadedThumbnailsListener. That map is also the lock shared by the UI thread and the loader.
 * clearBitmap stops the loader, recycles every cached bitmap and empties the list.
 */
package com.calvibex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvibex.activity.ActivityManager;
import com.calvibex.activity.R;
import com.calvibex.model.FileFolder;
import com.calvibex.util.ImageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImagesAdapter extends BaseAdapter {
	private List<FileFolder> fileList;
	private Context context;
	private LayoutInflater inflater;
	private GridViewHolder viewHolder;
	/**
	 * Keyed by list position, so replacing or reordering fileList makes entries stale. It is also
	 * the lock shared by the loader thread, getBitMap and clearBitmap.
	 */
	private HashMap<Integer, Bitmap> mapBitmap = new HashMap<Integer, Bitmap>();
	private boolean showChecked = false;
	private boolean showFolderChecked = true;
	/**
	 * Child count of the grid at the last getView call, used as the window width in
	 * checkedScreenPosition.
	 */
	private int screenSize = 0;
	/**
	 * Window the loader fills first; getView moves it on the UI thread while the loader advances
	 * minPosition as it works.
	 */
	private int minPosition = 0;
	private int maxPosition = 0;
	// 视频专用
	public boolean videoFlag = false;

	OnLoadedThumbnailsListener onLoadedThumbnailsListener;

	/**
	 * Receives each position whose thumbnail was just cached; the call comes on the loader thread
	 * with mapBitmap locked, not on the UI thread.
	 */
	public interface OnLoadedThumbnailsListener {
		void onAdapterNotifyAll(int position);
	}

	private int imgSize = 80;

	public ImagesAdapter(Context context, List<FileFolder> fileList) {
		this.context = context;
		this.fileList = fileList;
		this.inflater = LayoutInflater.from(context);
		initMaxPosition();
	}

	public ImagesAdapter(Context context, List<FileFolder> fileList,
			boolean showChecked) {
		this.context = context;
		this.fileList = fileList;
		this.inflater = LayoutInflater.from(context);
		this.showChecked = showChecked;
		initMaxPosition();
	}

	public void setShowFolderChecked(boolean showChecked) {
		this.showFolderChecked = showChecked;
	}

	public void setShowChecked(boolean showChecked) {
		this.showChecked = showChecked;
	}

	public ImagesAdapter(List<FileFolder> fileList) {
		this(ActivityManager.getCurrent(), fileList);
	}

	// 首次加载数据初始化部署
	private void initMaxPosition() {
		// Sets the first window: 3 files give maxPosition 2 and 12 give 9, while 0 files or 6 to 9
		// files leave maxPosition at 0.
		int size = fileList.size();
		switch (size) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			maxPosition = size - 1;
			break;
		default:
			if (size > 9) {
				maxPosition = 9;
			}
			break;
		}
	}

	@Override
	public int getCount() {
		return fileList.size();
	}

	@Override
	public Object getItem(int position) {
		return fileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Example with screenSize 12: position 20 past maxPosition 15 gives the window 8..20; position
	 * 5 after that gives 5..17.
	 */
	void checkedScreenPosition(int position) {
		if (position > maxPosition) {
			// 在屏幕最下边向上滑动
			maxPosition = position;
			minPosition = (position - screenSize);
		} else if (position <= maxPosition) {
			// 在屏幕最上边向下滑动
			minPosition = position;
			maxPosition = (position + screenSize);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.imagefile_item_grid, null);
			viewHolder = new GridViewHolder();
			viewHolder.iconView = (ImageView) convertView
					.findViewById(R.id.file_icon);
			viewHolder.nameTextView = (TextView) convertView
					.findViewById(R.id.file_name);
			viewHolder.checkedImage = (ImageView) convertView
					.findViewById(R.id.filefolder_checkBox);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (GridViewHolder) convertView.getTag();
			hideView(viewHolder.checkedImage);
		}
		screenSize = parent.getChildCount();
		d("  screenSize:  " + screenSize);
		checkedScreenPosition(position);
		// fillItem writes through the viewHolder field, so each branch above must set that field
		// first.
		fillItem(position);
		return convertView;
	}

	private void fillItem(int position) {
		FileFolder fileModel = fileList.get(position);
		try {
			// A miss gives null, which clears the icon a recycled cell still shows until the
			// loader reports this position.
			viewHolder.iconView.setImageBitmap(getBitMap(position));
		} catch (Exception e) {
		}
		viewHolder.nameTextView.setText(new StringBuilder(String.valueOf(fileModel.getName()))
				.append("\n").append(fileModel.getSizeAndUnits()).toString());

		if (fileModel.isChecked()) {
			showView(viewHolder.checkedImage);
		} else {
			hideView(viewHolder.checkedImage);
		}
	}

	/**
	 * Returns the cached thumbnail or null. A miss starts a loader thread if none is running.
	 */
	private Bitmap getBitMap(int position) throws Exception {

		d(" jiek show position: " + position);
		Bitmap b;
		// The loader thread puts into the map under the same lock.
		synchronized (mapBitmap) {
			b = mapBitmap.get(position);
		}
		if (b == null) {
			// Only one loader thread runs at a time; a miss while one is alive starts nothing.
			if (!loadingBitMap.isAlive()) {
				// A thread that has ended cannot be started again, so a new one runs the loader.
				loadingFlag = true;
				loadingBitMap = new Thread(loader);
				loadingBitMap.start();
				e(" start Thread ");
			}
		}
		return b;
	}

	// 视频加载专用 返回的是缩略图
	protected Bitmap createVideoThumbnail(String filePath) {
		// Takes a MINI_KIND frame of the video at filePath, then crops and scales it to an imgSize
		// square.
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath,
				MediaStore.Video.Thumbnails.MINI_KIND);
		return ThumbnailUtils.extractThumbnail(bitmap, imgSize, imgSize);
	}

	public ArrayList<FileFolder> getCheckedItem() {
		ArrayList<FileFolder> arrayList = new ArrayList<FileFolder>();
		for (FileFolder file : fileList) {
			if (file.isChecked()) {
				arrayList.add(file);
			}
		}
		return arrayList;
	}

	class GridViewHolder {
		ImageView iconView;
		TextView nameTextView;
		ImageView checkedImage;
	}

	private void showView(View view) {
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	private void hideView(View view) {
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Both log hooks have empty bodies here, so their messages are built and dropped unless a
	 * subclass overrides them.
	 */
	protected void d(String msg) {
	}

	protected void e(String msg) {
	}

	/**
	 * Keeps the loader looping; getBitMap sets it before a start, and the loader or clearBitmap
	 * clears it to stop.
	 */
	boolean loadingFlag = true;
	Runnable loader = new Runnable() {
		@Override
		public void run() {
			while (loadingFlag) {
				// 下一个位置取自 minPosition，同时 minPosition 后移一位
				for (int i = minPosition; i <= maxPosition; i = minPosition++) {
					// The lock is held through a whole decode, so getBitMap on the UI thread waits
					// until the current position is stored.
					synchronized (mapBitmap) {
						Bitmap b = mapBitmap.get(i);
						if (b == null) {
							// Ends the pass when the window runs past the end of the list.
							if (i >= fileList.size()) {
								break;
							}
							Bitmap bitMap = null;
							FileFolder fileModel = fileList.get(i);
							try {
								File file = new File(fileModel
										.getImagesThumbnailsPath());
								d(" image1 缩略图：    >>>  "
										+ file.getPath());
								if (videoFlag) {
									bitMap = createVideoThumbnail(fileModel
											.getImagesThumbnailsPath());
								} else {
									bitMap = ImageUtil.readBitMap(file);
								}
								// A null read falls back to the nothumbnail drawable, as does a
								// missing file in the catch below.
								if (bitMap == null) {
									bitMap = BitmapFactory.decodeResource(
											context.getResources(),
											R.drawable.nothumbnail);
								}
								// 对图片再次进行缩放处理
								bitMap = ImageUtil.zoomBitmap(bitMap,
										imgSize, imgSize, true);
							} catch (FileNotFoundException e) {
								// 如果没有缩略图就展示默认了
								bitMap = BitmapFactory.decodeResource(
										context.getResources(),
										R.drawable.nothumbnail);
								// 对图片再次进行缩放处理
								bitMap = ImageUtil.zoomBitmap(bitMap,
										imgSize, imgSize, true);
								e(bitMap
										+ " ==> image1 cache loading bitmap position : "
										+ i);
							}
							mapBitmap.put(i, bitMap);
							if (loadingFlag) {
								// Only positions in the current window trigger a refresh; the
								// minus one is needed because the loop step has already moved
								// minPosition to i + 1.
								if (i <= maxPosition
										&& i >= minPosition - 1) {
									// 成功加载一个 刷新一个
									onAdapterNotifyAll(i);
								}
							}
							e(" image1 position : " + i
									+ " 位置有加载缩略图 ："
									+ "200行： maxPosition:"
									+ maxPosition + "     minPosition:"
									+ minPosition);
							if (!loadingFlag) {
								break;
							}
						}
					}
				}
				// Example: with 30 files and only the window 0..9 cached, 10 < 30 widens the
				// window to 0..29 for another pass; once all 30 are cached the loop ends.
				if (mapBitmap.size() < fileList.size()) {
					// 还有未加载的，重新扫描整个列表
					minPosition = 0;
					maxPosition = fileList.size() - 1;
				} else {
					loadingFlag = false;
				}
			}
		}
	};
	/**
	 * This first thread is never started; it only makes isAlive false on the first miss, so
	 * getBitMap replaces it.
	 */
	Thread loadingBitMap = new Thread(loader);

	// 由于图片都在这个list里面 这里需要循环推出
	public void clearBitmap() {
		loadingFlag = false;
		try {
			// Gives the loader half a second to notice loadingFlag; the lock below still waits for
			// any decode in progress.
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
		synchronized (mapBitmap) {
			if (mapBitmap != null && mapBitmap.size() > 0) {
				for (Map.Entry<Integer, Bitmap> map : mapBitmap.entrySet()) {
					Bitmap b = map.getValue();
					if (b != null) {
						try {
							if (!b.isRecycled()) {
								b.recycle();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// The list is swapped for an empty one only when the cache is non-empty, which
				// makes getCount return 0.
				fileList = new ArrayList<FileFolder>();
				mapBitmap.clear();
				d("循环销毁前，对Bitmap列表进行内存回收处理");
			}
		}
		System.gc();
	}

	public void setOnLoadedThumbnailsListener(
			OnLoadedThumbnailsListener onLoadedThumbnailsListener) {
		this.onLoadedThumbnailsListener = onLoadedThumbnailsListener;
	}

	/**
	 * Does nothing without a listener; the loader calls this on its own thread.
	 */
	public void onAdapterNotifyAll(int position) {
		if (onLoadedThumbnailsListener != null) {
			e("通知刷新 >>> " + position);
			onLoadedThumbnailsListener.onAdapterNotifyAll(position);
		}
	}

}
