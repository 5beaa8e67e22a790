/*
 * Binds a list of FileFolder items to Android list rows, choosing a normal file row, a search row
 * or a filter row from each item's type. On first use getView inflates a layout and caches its
 * child views in a holder. For a recycled row it instead hides the row's optional views, and then
 * fillItem fills normal rows with icon, name, date, size and transfer state. The display flags set
 * through the setters are read only while binding, so they take effect on the next redraw.
 * Checkbox clicks flip the item's checked flag in the shared list and are passed on to an optional
 * OnClickCheckboxListener, and getCheckedItem collects the ticked items.
 */
package com.calvibex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvibex.activity.ActivityManager;
import com.calvibex.activity.R;
import com.calvibex.model.FileFolder;
import com.calvibex.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class CustomAdapter extends BaseAdapter {
	/**
	 * Used to look up the localized status strings while binding rows.
	 */
	private Context context;
	/**
	 * Held by reference and not copied, so the caller, clearCache and the checkbox listener all
	 * act on this same list, and row positions index straight into it.
	 */
	private List<FileFolder> filefolderList;
	private LayoutInflater inflater;// 得到一个LayoutInfalter对象用来导入布局
	private boolean showChecked = false;// 是否显示cehckbox
	private boolean showFolderSize = false; // 是否显示文件夹文件数
	private boolean showFolderArrow = false; // 是否显示文件夹向右箭头(过滤器)
	private OnClickCheckboxListener checkboxListener;
	private int iconType = 0;// 0 根目录, 1 我的文件夹, 2 公司文件, 3 收到的共享
	private boolean thisShare = false;// 是否是收到的共享文件夹
	private boolean showFolderChecked = true;//默认文件夹显示checkbox
	private boolean showLocalIcon = false;//显示本地图标
	/**
	 * When true, files that are neither local nor calvibex files show their upload or download
	 * state in place of the date and size text.
	 */
	private boolean showDownloadingProcess = false;

	/**
	 * Rows start without checkboxes; the inflater is taken from the given context once and reused
	 * for every new row.
	 */
	public CustomAdapter(Context context, List<FileFolder> filefolderList) {
		super();
		this.context = context;
		this.filefolderList = filefolderList;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Same as the two-argument constructor, but also sets whether rows show checkboxes from the
	 * start.
	 */
	public CustomAdapter(Context context, List<FileFolder> filefolderList,
			boolean showChecked) {
		super();
		this.context = context;
		this.filefolderList = filefolderList;
		inflater = LayoutInflater.from(context);
		this.showChecked = showChecked;
	}
	/**
	 * iconType changes only through the four setters below, so exactly one of these four checks is
	 * true at any time.
	 */
	public boolean isRoot(){
		return iconType == 0;
	}
	public boolean isMyFolder(){
		return iconType == 1;
	}	
	public boolean isPublicFolder(){
		return iconType == 2;
	}	
	public boolean isReceiveFolder(){
		return iconType == 3 ;
	}
	public void setRoot(){
		iconType = 0;
	}
	public void setMyFolder(){
		iconType = 1;
	}	
	public void setPublicFolder(){
		iconType = 2;
	}
	public void setReceiveFolder(){
		iconType = 3;
	}
	public void setShowFolderChecked(boolean showFolderChecked) {
		this.showFolderChecked = showFolderChecked;
	}
	/**
	 * These checkbox flags are read only in fillItem, so a change appears once the list binds its
	 * rows again.
	 */
	public void setShowChecked(boolean showChecked) {
		this.showChecked = showChecked;
	}

	public CustomAdapter(List<FileFolder> filefolderList) {
		this(ActivityManager.getCurrent(), filefolderList);
	}

	public int getCount() {
		return filefolderList.size();
	}

	public Object getItem(int position) {
		return filefolderList.get(position);
	}

	/**
	 * Ids are just positions, so an id refers to a different item after the list is reordered or
	 * shrunk.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Disabled items and filter rows report as not enabled, so the list ignores taps on them;
		// every other row is clickable.
		FileFolder fileFolder = filefolderList.get(position);
		if (fileFolder != null
				&& fileFolder.isDisable()) {
			return false;
		}
		return fileFolder.getType() != FileFolder.TYPE_FILTER;
	}

	@Override
	public int getItemViewType(int position) {
		// The item's type is the view type, so the framework only hands back a recycled row
		// inflated for the same type; type values must lie in 0..2 to fit getViewTypeCount.
		return filefolderList.get(position).getType();
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The type decides both which layout a new row gets and whether fillItem writes data into
		// it.
		FileFolder fileFolder = filefolderList.get(position);
		int type = fileFolder.getType();
		// A new row inflates the layout for its type and stores a holder of its child views as the
		// tag, so later binds skip the findViewById lookups.
		if (convertView == null) {
			switch (type) {
			case FileFolder.TYPE_DEFAULT:// 普通文件夹
				convertView = inflater.inflate(R.layout.file_item, null);
				CustomerViewHolder viewHolder = new CustomerViewHolder();
				viewHolder.iconView = convertView
						.findViewById(R.id.icon_view);
				viewHolder.cellIcon = (ImageView) convertView
						.findViewById(R.id.file_icon);
				viewHolder.nameTextView = (TextView) convertView
						.findViewById(R.id.file_name);
				viewHolder.descriptionTextView = (TextView) convertView
						.findViewById(R.id.file_description);
				viewHolder.deletingTextView = (TextView) convertView
						.findViewById(R.id.file_deleting);
				viewHolder.progress_bar = (ProgressBar) convertView
						.findViewById(R.id.progress_bar);
				viewHolder.checkbox_ll = convertView
						.findViewById(R.id.checkbox_linearLayout);
				viewHolder.checkbox = (CheckBox) convertView
						.findViewById(R.id.filefolder_checkBox);
				viewHolder.localIcon = (ImageView) convertView
						.findViewById(R.id.local_file_icon);
				viewHolder.arrow = convertView
						.findViewById(R.id.file_arrow);
				convertView.setTag(viewHolder);
				break;
			case FileFolder.TYPE_SEARCH:// Search view
				convertView = inflater.inflate(R.layout.item_search, null);
				SearchViewHolder sViewHolder = new SearchViewHolder();
				convertView.setTag(sViewHolder);
				break;
			case FileFolder.TYPE_FILTER:// Filter Item
				convertView = inflater.inflate(R.layout.item_filter, null);
				FilterViewHolder fViewHolder = new FilterViewHolder();
				fViewHolder.tv = (TextView) convertView
						.findViewById(R.id.item_filter_tv);
				convertView.setTag(fViewHolder);
				break;
			default:
				break;
			}
		} else {
			// A recycled row still shows what its previous item set, so every optional part of a
			// normal row is hidden, the checkbox unticked and the backgrounds reset; fillItem then
			// only turns on what the new item needs.
			switch (type) {
			case FileFolder.TYPE_DEFAULT:// 普通文件夹
				CustomerViewHolder tag = (CustomerViewHolder) convertView.getTag();
				((View)tag.arrow.getParent()).setBackgroundResource(R.color.selector_cell);
				this.hideView(tag.descriptionTextView);
				this.hideView(tag.deletingTextView);
				this.hideView(tag.progress_bar);
				this.hideView(tag.checkbox_ll);
				tag.checkbox.setChecked(false);
				this.hideView(tag.localIcon);
				this.hideView(tag.arrow);
				this.showView(tag.iconView);
				tag.nameTextView.setBackgroundResource(android.R.color.transparent);
				break;
			case FileFolder.TYPE_SEARCH:// Search view
				SearchViewHolder sTag = (SearchViewHolder) convertView.getTag();
				break;
			case FileFolder.TYPE_FILTER:// Filter Item
				FilterViewHolder fTag = (FilterViewHolder) convertView.getTag();
				break;
			default:
				break;
			}
		}
		// 填充数据
		switch (type) {
		// Only normal rows get data; search and filter rows are returned as inflated, and the
		// filter holder's text view is not written here.
		case FileFolder.TYPE_DEFAULT:
			fillItem(position, convertView);
			break;

		default:
			break;
		}
		return convertView;
	}

	private void showView(View view) {
		if (view != null) 
			view.setVisibility(View.VISIBLE);
	}

	private void hideView(View view) {
		if (view != null) 
			view.setVisibility(View.GONE);
	}

	/**
	 * Synchronized so that two binds on this adapter cannot interleave; the size check leaves a
	 * row in its reset state when the position lies past the end of the list, for example after
	 * clearCache.
	 */
	private synchronized void fillItem(int position, View convertView) {
		if(filefolderList.size() > position){
			CustomerViewHolder viewHolder = (CustomerViewHolder) convertView.getTag();
			FileFolder fileFolder = filefolderList.get(position);
			// 填充icon
			viewHolder.cellIcon.setImageResource(fillItemIcon(fileFolder));
			// 填充名字
			viewHolder.nameTextView.setText(fileFolder.getName());
			viewHolder.descriptionTextView.findViewById(R.id.file_description);
			// Folders show the arrow only when drill-down is on and never show a date line; with
			// showFolderSize on, a folder named Photos of size 12 reads Photos(共12张).
			if(fileFolder.isDir()){
				if(showFolderArrow){
					this.showView(viewHolder.arrow); 
				}
				this.hideView(viewHolder.descriptionTextView);
				// 文件夹, 显示文件包含个数
				if (showFolderSize) {
					viewHolder.nameTextView
							.setText(fileFolder.getName() + "(共" + fileFolder.getSize() + "张)");
				}
			}else{
				// Files get the formatted modification time followed by the size with units, and
				// this text stays unless a transfer, pause or failure state below replaces it.
				this.hideView(viewHolder.arrow);
				String strDate = Tools.getDateFormat(fileFolder
						.getTimeModified());
				String sizeText;
				if (fileFolder.isDir()) {
					sizeText = strDate;
				} else {
					sizeText = strDate + " "+ fileFolder.getSizeAndUnits();
				}
				viewHolder.descriptionTextView.setText(sizeText);
				// The transfer status replaces the date/size text only while the transfer view is
				// on and the item is neither local nor an calvibex file.
				if(isShowDownloadingProcess() && !fileFolder.isLocalFile() && !fileFolder.isCalvibexFile()){
					if (fileFolder.isUploadingReady()) {//上传准备中
						viewHolder.descriptionTextView.setText(context.getString(R.string.uploading_ready)+ fileFolder.getSizeAndUnits());
						// Both ready states show the localized ready text plus the size and keep
						// the progress bar hidden.
						this.hideView(viewHolder.progress_bar);
					} else if (fileFolder.isDownloadingReady()) {//下载准备中
						viewHolder.descriptionTextView.setText(context.getString(R.string.downloading_ready)+ fileFolder.getSizeAndUnits());
						this.hideView(viewHolder.progress_bar);
					}else {//正在上传下载
						viewHolder.descriptionTextView.setText("共" + fileFolder.getSizeAndUnits());
						this.showView(viewHolder.progress_bar);
						// The bar's maximum is the item's size and its position is getProgress, so
						// both must use the same unit; with size 2048 and progress 512 the bar is
						// a quarter full.
						viewHolder.progress_bar.setMax((int)fileFolder.getSize());
						viewHolder.progress_bar.setProgress(fileFolder.getProgress());
					}
					// Inside the transfer view the description is always visible and the deleting
					// label hidden, whichever state was chosen above.
					this.showView(viewHolder.descriptionTextView);
					this.hideView(viewHolder.deletingTextView);
				} else {
					this.showView(viewHolder.descriptionTextView);
					this.hideView(viewHolder.deletingTextView);
				}
				// Local files always show the local icon view, but its image is set to
				// download_local only when showLocalIcon is on; otherwise it keeps the drawable it
				// already held.
				if(fileFolder.isLocalFile()){//显示本地
					if(showLocalIcon){
						viewHolder.localIcon.setImageResource(R.drawable.download_local);
					}
					this.showView(viewHolder.localIcon);
				}else if(showFolderArrow){//如果是可以向下钻取，就不显示本地特征了
					this.hideView(viewHolder.localIcon);
				}else{
					
					// Remote files get status marks only when the transfer view is on or the item
					// is a calvibex or temporary local file; otherwise the download_local icon
					// marks the file as not yet present on the device.
					if(isShowDownloadingProcess() || fileFolder.isCalvibexFile() || fileFolder.isTempLocalFile()){// 显示上传下载监控
						// A paused download shows the length of getStoreFile, a slash, then the
						// full size after the pause text, while a paused upload shows only the
						// full size; the progress bar is hidden in both cases.
						if (isShowDownloadingProcess() && fileFolder.isDownloadingPause() || fileFolder.isUploadingPause()) {//显示暂停
							viewHolder.localIcon.setImageResource(R.drawable.pause);
							d(" to pause  tostring: "+fileFolder);
							this.showView(viewHolder.localIcon);
							this.hideView(viewHolder.progress_bar);
							boolean isToPause = fileFolder.isDownloadingPause();
							viewHolder.descriptionTextView.setText(
									context.getString(R.string.task_pause)+(isToPause?Tools.getSizeAndUnitByLong(fileFolder.getStoreFile().length())+"/":"")+fileFolder.getSizeAndUnits());
							this.showView(viewHolder.descriptionTextView);
						} else if(isShowDownloadingProcess() && fileFolder.isFailure()) {//显示失败(权重不足,上传失败,下载失败)
							viewHolder.localIcon.setImageResource(R.drawable.failure);
							d(" isFailure  tostring: "+fileFolder);
							this.showView(viewHolder.localIcon);
							this.hideView(viewHolder.progress_bar);
							if(fileFolder.isUploadFailure()){
								viewHolder.descriptionTextView.setText(context.getString(R.string.upload_failure)+fileFolder.getSizeAndUnits());
							}else{
								if(fileFolder.isNoDownloadWeight()){//权限不足
									viewHolder.descriptionTextView.setText(context.getString(R.string.no_download_weight)+fileFolder.getSizeAndUnits());
								}else{
									viewHolder.descriptionTextView.setText(context.getString(R.string.download_failure)+fileFolder.getSizeAndUnits());
								}
							}
							this.showView(viewHolder.descriptionTextView);
						}
					}else{//不是本地，也不是emacle中存在的(显示需要下载的图标)
						viewHolder.localIcon.setImageResource(R.drawable.download_local);
						this.showView(viewHolder.localIcon);
					}
				}
			}
			// Folders hide the checkbox when the item is marked uncheckable or folder checkboxes
			// are switched off; any other row shows it, ticked from the model's checked flag.
			if (showChecked) {// 是显示check的
				if(fileFolder.isDir() && (fileFolder.isUncheck() || !showFolderChecked)) {// 是文件夹！
					this.hideView(viewHolder.checkbox_ll);// 不显示check
				}else{// 其它文件，需要显示check
					this.showView(viewHolder.checkbox_ll);// 显示模块
					if(fileFolder.isChecked()) d("是否选中："+position+"  >> "+fileFolder.isChecked());
					viewHolder.checkbox.setChecked(fileFolder.isChecked());
					// The position kept in the tag lets the shared click listener find the item
					// again, because recycled checkboxes move between positions.
					viewHolder.checkbox.setTag(position);
					viewHolder.checkbox.setOnClickListener(clistener);
				} 
			} else {// 不显示check
				this.hideView(viewHolder.checkbox_ll);
			}
		}
	}

	/**
	 * Folders are matched first by exact path against fixed top-level paths, then by the share
	 * flag, and fall back to the plain folder icon.
	 */
	private int fillItemIcon(FileFolder fileFolder) {
		int file_icon_id;
		// 显示有权限的普通文件夹/文件/emacle图标
		if (fileFolder.isDir()) {// 是文件夹
			if (fileFolder.getPath().equals("/")) {
				file_icon_id = R.drawable.i_com_folder;
			} else if (fileFolder.getPath().equals(
					"/收到的共享/")) {
				file_icon_id = R.drawable.come_sharedfolders;// 3收到的共享
			} else if (fileFolder.getPath().equals(
					"/公司文件/")) {
				file_icon_id = R.drawable.sentfolder;
			} else if (fileFolder.getPath().equals("/root/我的共享文件夹/")) {
				file_icon_id = R.drawable.i_com_folder_shared;
			} else if (fileFolder.getPath().equals("/root/星标文件/")) {
				file_icon_id = R.drawable.star_files;
			} else if (fileFolder.isShareFolder()) {// 有共享标志
				file_icon_id = R.drawable.i_share_folder;
			} else {
				file_icon_id = R.drawable.i_folder;
			}
		} else {// 是文件
			// Files are matched on the exact, case-sensitive file type string, so a null or
			// unlisted type, or one in another case such as JPG, keeps the blank page icon.
			String filetype = fileFolder.getFiletype();
			file_icon_id = R.drawable.page_white;
			if (filetype == null) {
				file_icon_id = R.drawable.page_white;
			} else if (filetype.equals("bmp") || filetype.equals("pcx")
					|| filetype.equals("tiff")) {
				file_icon_id = R.drawable.page_white_picture;
			} else if (filetype.equals("gif")) {
				file_icon_id = R.drawable.page_white_picture;
			} else if (filetype.equals("jpeg") || filetype.equals("jpg")) {
				file_icon_id = R.drawable.page_white_picture;
			} else if (filetype.equals("tga") || filetype.equals("fpx")) {
				file_icon_id = R.drawable.page_white_picture;
			} else if (filetype.equals("png")) {
				file_icon_id = R.drawable.page_white_picture;

			} else if (filetype.equals("mp3")) {
				file_icon_id = R.drawable.page_white_sound;
			} else if (filetype.equals("wma")) {
				file_icon_id = R.drawable.page_white_sound;
			} else if (filetype.equals("wav")) {
				file_icon_id = R.drawable.page_white_sound;
			} else if (filetype.equals("mod")) {
				file_icon_id = R.drawable.page_white_sound;
			} else if (filetype.equals("md")) {
				file_icon_id = R.drawable.page_white_sound;
			} else if (filetype.equals("aac")) {
				file_icon_id = R.drawable.page_white_sound;
			} else if (filetype.equals("flac")) {
				file_icon_id = R.drawable.page_white_sound;
			} else if (filetype.equals("ape")) {
				file_icon_id = R.drawable.page_white_sound;
			} else if (filetype.equals("mid")) {
				file_icon_id = R.drawable.page_white_sound;
			} else if (filetype.equals("ogg")) {
				file_icon_id = R.drawable.page_white_sound;
			} else if (filetype.equals("m4a")) {
				file_icon_id = R.drawable.page_white_sound;

			} else if (filetype.equals("wmv")) {
				file_icon_id = R.drawable.page_white_film;
			} else if (filetype.equals("asf")) {
				file_icon_id = R.drawable.page_white_film;
			} else if (filetype.equals("asx")) {
				file_icon_id = R.drawable.page_white_film;
			} else if (filetype.equals("rm")) {
				file_icon_id = R.drawable.page_white_film;
			} else if (filetype.equals("rmvb")) {
				file_icon_id = R.drawable.page_white_film;
			} else if (filetype.equals("mpg")) {
				file_icon_id = R.drawable.page_white_film;
			} else if (filetype.equals("mpeg")) {
				file_icon_id = R.drawable.page_white_film;
			} else if (filetype.equals("mpe")) {
				file_icon_id = R.drawable.page_white_film;
			} else if (filetype.equals("3gp")) {
				file_icon_id = R.drawable.page_white_film;
			} else if (filetype.equals("mov")) {
				file_icon_id = R.drawable.page_white_film;
			} else if (filetype.equals("mp4")) {
				file_icon_id = R.drawable.page_white_film;
			} else if (filetype.equals("m4v")) {
				file_icon_id = R.drawable.page_white_film;
			} else if (filetype.equals("avi")) {
				file_icon_id = R.drawable.page_white_film;
			} else if (filetype.equals("dat")) {
				file_icon_id = R.drawable.page_white_film;
			} else if (filetype.equals("mkv")) {
				file_icon_id = R.drawable.page_white_film;
			} else if (filetype.equals("vob")) {
				file_icon_id = R.drawable.page_white_film;

			} else if (filetype.equals("psd")) {
				file_icon_id = R.drawable.page_white_paint;

			} else if (filetype.equals("ai")) {
				file_icon_id = R.drawable.page_white_vector;
			} else if (filetype.equals("eps")) {
				file_icon_id = R.drawable.page_white_vector;
			} else if (filetype.equals("svg")) {
				file_icon_id = R.drawable.page_white_vector;

			} else if (filetype.equals("swf")) {
				file_icon_id = R.drawable.page_white_flash;
			} else if (filetype.equals("flv")) {
				file_icon_id = R.drawable.page_white_flash;

			} else if (filetype.equals("txt")) {
				file_icon_id = R.drawable.page_white_text;
			} else if (filetype.equals("rtf")) {
				file_icon_id = R.drawable.page_white_text;

			} else if (filetype.equals("doc")) {
				file_icon_id = R.drawable.page_white_word;
			} else if (filetype.equals("docx")) {
				file_icon_id = R.drawable.page_white_word;

			} else if (filetype.equals("xls")) {
				file_icon_id = R.drawable.page_white_excel;
			} else if (filetype.equals("xlsx")) {
				file_icon_id = R.drawable.page_white_excel;

			} else if (filetype.equals("pdf")) {
				file_icon_id = R.drawable.page_white_acrobat;
			} else if (filetype.equals("ppt")) {
				file_icon_id = R.drawable.page_white_powerpoint;
			} else if (filetype.equals("pptx")) {
				file_icon_id = R.drawable.page_white_powerpoint;

			} else if (filetype.equals("7z")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("arj")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("bz2")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("bzip2")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("cab")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("cpio")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("deb")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("dmg")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("gz")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("gzip")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("hfs")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("iso")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("lha")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("lzh")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("lzma")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("rar")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("rpm")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("split")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("swm")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("tar")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("taz")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("tbz")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("tbz2")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("tgz")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("tpz")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("wim")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("xar")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("z")) {
				file_icon_id = R.drawable.page_white_compressed;
			} else if (filetype.equals("zip")) {
				file_icon_id = R.drawable.page_white_compressed;

			} else if (filetype.equals("pptx")) {
				file_icon_id = R.drawable.page_white_compressed;
			}

		}
		return file_icon_id;
	}

	/**
	 * Search rows need no child views, so their holder is empty.
	 */
	private class SearchViewHolder {
	}

	private class FilterViewHolder {
		public TextView tv;
	}
	
	/**
	 * Shared by every checkbox: it reads the position from the tag, flips the item's checked flag,
	 * makes the box match it and then notifies the registered listener. Any exception, such as a
	 * position no longer in the list, is printed and swallowed so the click does not crash.
	 */
	private View.OnClickListener clistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (v instanceof CheckBox) {
					CheckBox cb = (CheckBox) v;
					if (cb.getTag() instanceof Integer) {
						int _position = (Integer) cb.getTag();
						FileFolder fileFolder = filefolderList.get(_position);
						fileFolder.setChecked(!fileFolder.isChecked());
						cb.setChecked(fileFolder.isChecked());
						onClickCheckbox(_position);
						d("  选中 position:  " + _position + "  ==>  " + fileFolder.isChecked()+"   ::: "+fileFolder);
					}
				}else{
					d("===============checkbox is failure=======");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Receives debug text; its body is empty here, so subclasses can override it to log.
	 */
	protected  void d(String log){
	}
	/**
	 * Returns a new list of the items whose checked flag is set, in list order; it is empty when
	 * nothing is ticked.
	 */
	public ArrayList<FileFolder> getCheckedItem(){
		ArrayList<FileFolder> list = new ArrayList<FileFolder> ();
		for(FileFolder fileFolder : filefolderList){
			if(fileFolder.isChecked()){
				list.add(fileFolder);
				d("选中：  "+ fileFolder.toString());
			}
		}
		return list;
	}
	/**
	 * Implemented by whoever must react after a row's checked flag has flipped; it receives that
	 * row's position.
	 */
	public interface OnClickCheckboxListener {
		void onClickCheckbox(int position);
	}
	/**
	 * @param showLocalIcon  是否显示本地图标
	 */
	public void setShowLocalIcon(boolean showLocalIcon){
		this.showLocalIcon  = showLocalIcon;
	}
	/**
	 * 显示上传下载的过程
	 */
	public void setShowDownloadingProcess(boolean showDownloadingProcess) {
		this.showDownloadingProcess = showDownloadingProcess;
	}
	/**
	 * 是否正在显示上传下载的过程
	 */
	public boolean isShowDownloadingProcess() {
		return showDownloadingProcess;
	}
	/**
	 * Empties the list passed to the constructor itself, since the adapter keeps that same
	 * reference.
	 */
	public void clearCache(){
		filefolderList.clear();
	}
	public void setShowFolderSize(boolean showFolderSize) {
		this.showFolderSize = showFolderSize;
	}
	
	public boolean isShowFolderSize(){
		return showFolderSize;
	}
	public void setShowFolderArrow(boolean showFolderArrow) {
		this.showFolderArrow = showFolderArrow;
	}
	/**
	 * Forwards to the registered listener if one is set; with none, a click only updates the
	 * model.
	 */
	public void onClickCheckbox(int position){
		if(checkboxListener != null){
			checkboxListener.onClickCheckbox(position);
		}
	}

	public void setCheckBoxListener(
			OnClickCheckboxListener checkboxListener) {
		this.checkboxListener = checkboxListener;
	}

	public boolean isThisShare() {
		return thisShare;
	}

	public void setThisShare(boolean thisShare) {
		this.thisShare = thisShare;
	}
}
