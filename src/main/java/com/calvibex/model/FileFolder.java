/*
 * Models one file or directory entry, whether listed from the server or held on the device. It
 * carries the display name, size, modification time, a share permission string, a location or
 * transfer-state code and a local cache directory. Cache paths join storePath with either the
 * display name or an md5-based local name. The extension and md5 are computed on first request and
 * then kept in their fields. Instances pass between Android components through Parcelable, which
 * carries fifteen of the fields in a fixed order; they can also be serialized or shallow-cloned.
 */
package com.calvibex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvibex.constant.FileField;
import com.calvibex.util.Tools;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FileFolder implements Comparable,Serializable,Cloneable,
		android.os.Parcelable {
	private static final long serialVersionUID = 1L; 
	private int id;
	private String name; //顯示名稱
	private String remark;	//顯示名稱
	private long timeModified;
	private boolean dir;
	private long size;
	private String filetype = null; //文件類型
	private String share;
	private int version; //版本號
	private String path=null; //所在目錄
	/**
	 * Besides 0 and 1, this holds the codes read by getFileStatus and the is… checks: 2 for temp
	 * local, 11–15 for the download checks and 21–24 for the upload checks. The path-based and
	 * File-based constructors store -1, which reads as unknown.
	 */
	private int location = 0; //文件所屬位置 0: server上, 1: client上
	private String imagesThumbnailsPath = null; //圖片縮圖路徑
	private String remotefullpath = "/";	//cloud上路徑
	private String storePath = ""; //cache存放路徑
	private boolean checked = false; //是否選中
	private boolean uncheck = false;
	private boolean disable = false;
	private int progress = 0;  //下/上载资料的进度
	private int quality = 0; //图片质量 0为原画 1为适合屏幕 2为缩略图
	private String md5;
	private int star = 0;		// 是否有收藏 0:無
	private String shareFolderFlag; 
	private int type=TYPE_DEFAULT;		//普通=0, 搜尋結果=1, 安卓filter sagile文件=2
	
	
	public final static int TYPE_DEFAULT = 0;
	public final static int TYPE_SEARCH = 1;
	public final static int TYPE_FILTER = 2;
	


	public FileFolder() {
		super();
	}
	
	/**
	 * Base constructor that the shorter ones chain into. path, shareFolderFlag, remark and
	 * remotefullpath keep their field defaults, so isShareFolder throws NullPointerException on
	 * such objects until setShareFolderFlag is called.
	 */
	public FileFolder(int id, long timeModified, boolean dir, String name,
			long size, int location, String share, int version, String storePath,
			boolean checked, String md5) {
		this.id = id;
		this.timeModified = timeModified;
		this.dir = dir;
		this.name = name;
		this.size = size;
		this.location = location;
		this.share = share;
		this.version = version;
		this.storePath = storePath;
		this.checked = checked;
		this.setMd5(md5);
	}
	
	/**
	 * Its parameter order matches the write order in writeToParcel, which CREATOR relies on.
	 */
	public FileFolder(int id, long timeModified, boolean dir, String name,
			long size, int location, String share, int version, String storePath,
			boolean checked, String md5,String path,String shareFolderFlag,int type,int star) {
		this.id = id;
		this.timeModified = timeModified;
		this.dir = dir;
		this.name = name;
		this.size = size;
		this.location = location;
		this.share = share;
		this.version = version;
		this.storePath = storePath;
		this.checked = checked;
		this.md5 = md5;
		this.path = path;
		this.shareFolderFlag = shareFolderFlag;
		this.type = type;
		this.star = star;
	}
	
	/**
	 * Builds a directory entry whose size holds the given file count, through the md5-taking
	 * constructor. It gets location 0, an empty share (so every permission check returns true),
	 * and null md5 and storePath.
	 */
	public FileFolder(String folderName, int fileTotal){
		this(0,0,true,folderName,fileTotal,0,"",0,null);
	}	

	public FileFolder(int id, long timeModified, boolean dir, String name,
			long size, int location, String share, int version,String md5) {
		this(id, timeModified, dir, name, size, location, share, version, null,false,md5);
	}
	
	/**
	 * The path argument is stored as storePath, not in the path field. location becomes -1, share
	 * empty and md5 an empty string, so getFileMD5 hashes the file instead of returning it.
	 */
	public FileFolder(int id, long timeModified, boolean dir, String name,
			long size, int version,String path) {
		this(id, timeModified, dir, name, size, -1, "", version, path,false,"");
	}
    /**
     * Wraps a device file: its parent directory becomes storePath, version is -1, and the second
     * argument is kept only as the thumbnail path.
     */
    public FileFolder(File f,String path) {
    	this(0,f.lastModified(),f.isDirectory(),f.getName(),f.length(), -1, f.getParent());
    	this.imagesThumbnailsPath = path;
    }
	/**
	 * Returns the lowercase extension after the last dot, computed once and cached in filetype.
	 * Later setName calls do not recompute it, and a null name returns null without caching
	 * anything.
	 */
	public String getFiletype() {
		// Directories never derive an extension; they return whatever the field already holds.
		if(isDir()){
			return filetype;
		}
		else {
			if(filetype==null){
				if(getName()==null) return filetype;
				
				String tmp = getName();
				// For example "Photo.tar.JPG " gives "JPG ", which is lowercased and trimmed to
				// "jpg"; a name without a dot caches the empty string.
				int position = tmp.lastIndexOf(".");	
				if (position==-1){  //如果無副檔名時
					filetype = "";
					return filetype;
				}
				try {
					filetype = tmp.substring(position + 1).toLowerCase().trim();
				} catch (Exception e) {
					filetype = "";
				}
			}
			return filetype;
		}
	}

	/**
	 * Returns the stored md5 when it is non-empty. Otherwise it hashes storePath/name through
	 * Tools, caches the result in md5 and lets any exception from the hashing propagate. The file
	 * is read by its display name, not by getLocalname.
	 */
	public String getFileMD5() throws Exception {
		if(md5 != null && md5.length() > 0){
			return md5;
		}
		else {
			md5 = Tools.getFileMD5(getStorePath()+"/"+getName());
			return md5;
		}
	}

    public File getCacheStoreFile(){
        File res = new File(getStorePath()+"/"+getName());
        if (res.exists()){
        	
        }
		return res;    	
    }
	
	/**
	 * Local and temp local entries (location 1 or 2) are stored under their md5-based local name,
	 * all others under the display name. The File is returned whether or not it exists.
	 */
	public File getStoreFile() {
		File res = new File(getStorePath()+"/"+ (isTempLocalFile()||isLocalFile()?getLocalname():getName()));
		if (res.exists()){
        	
        }
		return res;
	}
	/**
	 * Deletes the store file if present; any exception is caught here and not rethrown, so callers
	 * get no failure signal.
	 */
	public void removeStoreFile(){
		try {
			File file = getStoreFile();
			if (file.exists()) {
			    file.delete();
			}
		} catch (Exception e) {
		    e.getStackTrace();
		}
	}
	/**
	 * Looks for the local-named copy in the Temp subfolder of storePath and returns null when it
	 * does not exist, so callers must check for null.
	 */
	public File getStoreTempFile(){
		File res=null;
		String dirPath = getStorePath()+"/"+"Temp";
		res = new File(dirPath+"/"+getLocalname());
		if(!res.exists()) res = null;
		return res;
	}

	/**
	 * With md5 "abc" and name "x.PNG" this gives "abc.png". A null md5 falls back to the display
	 * name, and with no extension the md5 is used alone.
	 */
	public String getLocalname(){
		String tmp = getMd5();
		if(tmp == null) 
			tmp = name;
		else if(getFiletype() != null && !getFiletype().equals(""))
			tmp += ("."+getFiletype());
		
		return tmp;
	}

	/**
	 * Returns the last path segment of storePath, e.g. "/sdcard/cache/docs" gives "docs".
	 */
	public String getParentName() {
		return new File(getStorePath()).getName();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Encodes the name in UTF-8 for a URL query, where a space becomes '+'; if the encoding is
	 * rejected, the raw name is returned.
	 */
	public String getUrlEncoderName(){
		String encodedName = name;
		try {
			encodedName = URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {}
		return encodedName;
	}	

	public String getName() {
		return name;
	}

	public void setName(String Name) {
		this.name = Name;
	}

	public long getTimeModified() {
		return timeModified;
	}

	public void setTimeModified(long timeModified) {
		this.timeModified = timeModified;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
	
	public boolean isDir(){
		return dir;
	}
	
	public void setDir(boolean dir) {
		this.dir = dir;
	}
	
	public void setSize(long size) {
		this.size = size;
	}

	public long getSize() {
		return size;
	}
	
	public String getSizeAndUnits() {
		return Tools.getSizeAndUnitByLong(getSize());
	}
	
	public void setShare(String share) {
		this.share = share;
	}

	public String getShare(){
		return share;
	}

	/**
	 * share is a flag string read by character position, with '1' meaning allowed: index 8 upload,
	 * 9 download, 10 create, 11 delete, 17 open. An empty string allows everything. A non-empty
	 * string too short for the index throws StringIndexOutOfBoundsException, and null throws
	 * NullPointerException.
	 */
	public boolean isCreatable() {
		return share.equals("") ? true : share.substring(10, 11).equals("1");	
	}

	public boolean isDeletable() {
		return share.equals("") ? true : share.substring(11, 12).equals("1");
	}
	
	public boolean isUploadable() {
		return share.equals("") ? true : share.substring(8, 9).equals("1");
	}
	
	public boolean isDownloadable() {
		return share.equals("") ? true : share.substring(9, 10).equals("1");
	}
	
	public boolean isOpenable(){
		return share.equals("") ? true : share.substring(17, 18).equals("1");
	}
	
	/**
	 * Flips the selection and returns the new state.
	 */
	public boolean switchChecked(){
		if(checked) 
			checked=false;
		else
			checked=true;
		
		return isChecked();
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isChecked() {
		return this.checked;
	}
	
	public String getStorePath(){
		return this.storePath;
	}
	
	public void setStorePath(String storePath){
		this.storePath = storePath;
	}

	public void setRemotefullpath(String remotefullpath) {
		this.remotefullpath = remotefullpath;
	}

	public String getRemotefullpath() {
		return remotefullpath;
	}
	
	public void setLocation(int location){
		this.location = location;
	}
	
	public int getLocation(){
		return this.location;
	}
	
	/**
	 * Maps the location code to the label toString prints. 11 and 12 share one label, as do 21 and
	 * 22. Any other code, including -1 and 15, gives "isUnknowFile".
	 */
	public String getFileStatus(){
		switch(this.location){
		case 0:
			return "isCalvibexFile";
		case 1:
			return "isLocalFile";
		case 2:
			return "isTempLocalFile";
		case 11:
		case 12:
			return "isDownloadingFile";
		case 13:
			return "isDownloadingPause";
		case 14:
			return "isDownloadingException";
		case 21:
		case 22:
			return "isUploading";
		case 23:
			return "isUploadingPause";
		case 24:
			return "isUploadingException";
		default: 
			return "isUnknowFile";
		}
	}
	
	public boolean isCalvibexFile(){
		return location==0;
	}
	public boolean isLocalFile(){
		return location==1;
	}
	public boolean isTempLocalFile(){
		return location==2;
	}
	public boolean isDownloading(){
		return location==11||location==12;
	}
	public boolean isDownloadingReady(){
		return location==11;
	}
	public boolean isDownloadingPause(){
		return location==13;
	}
	/**
	 * True only for 22; code 21 is reported by isUploadingReady, though getFileStatus labels both
	 * as uploading.
	 */
	public boolean isUploading(){
		return location==22;
	}
	public boolean isUploadingReady(){
		return location==21;
	}
	public boolean isUploadingPause(){
		return location==23;
	}
	/**
	 * Covers 14 and 24, and also 15, which isNoDownloadWeight reports on its own.
	 */
	public boolean isFailure(){
		return location==15||location==14||location==24;
	}
	
	public boolean isUploadFailure(){
		return location==24;
	}
	
	public boolean isNoDownloadWeight(){
		return location==15;
	}
	
	public String getImagesThumbnailsPath(){
		return this.imagesThumbnailsPath;
	}
	
	public void setMd5(String md5) {
		this.md5 = md5;
	}
	
	public String getMd5() {
		return md5;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getRemark() {
		return remark;
	}
	
	public int getStar() {
		return star;
	}

	public void setStar(int _star) {
		this.star = _star;
	}
	
	/**
	 * A star count of 1 or more counts as starred; the result is a boxed Boolean.
	 */
	public Boolean isStar() {
		return star >= 1 ? true : false;
	}

	public void setDisable(boolean _disable){
		this.disable = _disable;
	}
	
	public boolean isDisable(){
		return this.disable;
	}
	
	
	@Override
	public String toString() {
		return getClass().getSimpleName()+" >> name:"+getName()+", path:"+getPath()+", storePath:"+getStorePath()+", location:"+getFileStatus()+", checked:"+isChecked()+", size:"+getSize();
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getProgress() {
		return progress;
	}	
	
	public void setQuality(int quality) {
		// Values outside 0..2 fall back to 0, e.g. 3 or -1 is stored as 0.
		this.quality = (quality>2||quality<0) ? 0 : quality;
	}

	public int getQuality() {
		return quality;
	}

	@Override
	public int compareTo(Object another) {

		return 0;
	}

	public void setUncheck(boolean _checked){
		this.uncheck = _checked;
	}
	
	public boolean isUncheck(){
		return this.uncheck;
	}

	/**
	 * Shallow copy through Object.clone, so field references such as Strings are shared; returns
	 * null if CloneNotSupportedException is caught.
	 */
	public FileFolder clone(){
		FileFolder ff = null;
		try {
			return (FileFolder) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();			
		}
		return ff;			
	}

	/**
	 * Returns remark instead of the remote path when a FileField.VIRTUAL_FOLDERS entry is found at
	 * index 1 of remotefullpath, right after its first character such as a leading "/". Otherwise
	 * it returns remotefullpath.
	 */
	public String getCalvibexPath() {

		for (int i = 0; i < FileField.VIRTUAL_FOLDERS.length; i++) {
			if (getRemotefullpath().indexOf(FileField.VIRTUAL_FOLDERS[i]) == 1) {
				return getRemark();
			}
		}

		return getRemotefullpath();
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * 所在目錄
	 * @return
	 */
	public String getPath() {
		return path;
	}
	
	/**
	 * 所在目錄
	 * @param path
	 */
	public void setPath(String path) {
		this.path = path;
	}
	
	public String getShareFolderFlag() {
		return shareFolderFlag;
	}

	public void setShareFolderFlag(String shareFolderFlag) {
		this.shareFolderFlag = shareFolderFlag;
	}
	
	/**
	 * Only the exact string "1" counts; a null flag, the default for most constructors, throws
	 * NullPointerException.
	 */
	public boolean isShareFolder() {
		return this.shareFolderFlag.equals("1");
	}
	
	
	/**
	 ************************  for Parcel ************************
 	 */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // Writes fifteen values in the order the full constructor takes them, with booleans as 1
        // or 0. Adding or reordering a value here needs the same change in createFromParcel.
        // remark, remotefullpath, imagesThumbnailsPath, progress, quality and the other remaining
        // fields are not written.
        dest.writeInt(id);
        dest.writeLong(timeModified);
        dest.writeInt(dir ? 1 : 0);
        dest.writeString(name);
        dest.writeLong(size);
        dest.writeInt(location);
        dest.writeString(share);
        dest.writeInt(version);
        dest.writeString(storePath);
        dest.writeInt(checked ? 1 : 0);
        dest.writeString(md5);
        dest.writeString(path);
        dest.writeString(shareFolderFlag);
        dest.writeInt(type);
        dest.writeInt(star);
        
	}
    
    /**
     * Rebuilds an entry through the full constructor; Java evaluates the read calls left to right.
     * Fields that are not parceled come back at their defaults, e.g. remotefullpath returns to
     * "/".
     */
    public static final Parcelable.Creator<FileFolder> CREATOR
            = new Parcelable.Creator<FileFolder>() {
        public FileFolder createFromParcel(Parcel in) {
            // fields are read in the order writeToParcel wrote them
            return new FileFolder(in.readInt(), in.readLong(), in.readInt() == 1, in.readString(),
                    in.readLong(), in.readInt(), in.readString(), in.readInt(), in.readString(),
                    in.readInt() == 1, in.readString(), in.readString(), in.readString(),
                    in.readInt(), in.readInt());
        }
 
        public FileFolder[] newArray(int size) {
            return new FileFolder[size];
        }
    };
}
